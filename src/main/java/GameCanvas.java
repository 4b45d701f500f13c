/*
 * Runs the whole game on one off-screen 162x180 buffer: render draws the frame for the current
 * state into it, paint copies it to the screen and then records a loss or enters the
 * mission-complete state, and the key and command handlers change state and shared fields in
 * between. The state field selects the screen: 0 home menu, 1 score and help page, 3 mission
 * briefing, 2 play, 4 mission-complete animation. A Timer runs a SnakeTask built on this canvas
 * every 100 ms, and while playing, key presses are also handed to that task. Enemies, stars and
 * high scores live in arrays owned here; scores are loaded from ScoreStore at construction and
 * written back when the player exits from the menu.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements CommandListener {
    private SC midlet;
    /**
     * One generator, passed to every Star and Snake constructor and to each star move.
     */
    public static final Random random = new Random();
	
    private Command backCommand;
    private Command startCommand;
    private Command pauseCommand;
    private Image missionImage, buffer, homeImage, arrowImage, speedImage, explodeImage, backgroundImage, cannonImage;
    private Image[] enemyImages;
    private Image crashImage, bomb1Image, bomb2Image;
    private Timer timer;
    private SnakeTask task;
    /**
     * fireIndex uses 100 as the no-hit value; render treats any value below 6 as the index of a
     * hit enemy, handles that hit once and puts 100 back.
     */
    int  aimX = 81,
        aimY = 75,
        fireIndex = 100;
    /**
     * The player's point: the ship image and the crash image are centred here, and an enemy trail
     * within 10 px of it costs a life.
     */
    private int targetX = 81,
        targetY = 75,
        hitCount = 0;
    private int score = 0;
    private String hitText = "0";
    boolean fireRequested = false;
    /**
     * Alternates between 1 and 2 on each shot, which moves the cannon image between y 107 and 109.
     */
    private int cannonMode = 1;
    /**
     * offsetX and offsetY track how far the view has been steered, 5 per step, while the enemies
     * shift 6 px per step; lastDirection holds the last move (1 left, 2 right, 3 up, 4 down) and
     * is cleared to 0 on key release.
     */
    private int offsetX = 80, offsetY = 80, lastDirection = 0;
    private boolean offTrack = false;
    /**
     * Starts at 10; the lives bar widens by 4 px for each life lost, and reaching 0 ends the run.
     */
    private int remainingLives = 10;
    private String livesText = "100";
    private boolean gameOver = false;
    boolean paused = false;
    //变量定义
    static final String[][] missionTexts = {
        {"K星域 训练任务", "熟悉飞船操作", "消灭零星敌人", "立即出发！", "明白，训练任务", "立即出发！"},
        {"K星域 巡航任务", "维护K星域航线,清", "除威胁航线的敌人", "立即出发！", "明白，巡航任务", "立即出发！"},
        {"K星域 紧急任务", "K星域研究基地遭到", "敌军飞船攻击,", "立即出发救援！", "明白，紧急救援", "立即出发！"}
    };
    /**
     * Five best scores in descending order, static so every canvas instance shares them; slots 0
     * to 2 feed the score page texts.
     */
    private static int[] highScores = {0, 0, 0, 0, 0};
    /**
     * Six enemies are allocated up front; only the first fleetSize of them (2, 4 or 6, by mission)
     * are moved, drawn and shown on the radar.
     */
    Snake[] enemies = new Snake[6];

    private int spareCounter = 0;
    private int spareFlag = 0;

    int pending = 0;

    long lastTick = 0;

    /**
     * Six background stars; Star uses its index modulo 4 to pick a direction, so indices 4 and 5
     * repeat the directions of 0 and 1.
     */
    Star[] stars = new Star[6];
    /**
     * Stays true until showNotify, and while it is true states 1 to 3 draw only a black frame.
     */
    boolean firstShow = true;
    int tickCount = 0;
    /**
     * animFlag flips on each home-menu frame; menuSelection is 0 start, 1 score page, 2 exit;
     * missionIndex 0 to 2 picks the briefing, the fleet size and the points per hit.
     */
    int state,
        animFlag,
        menuSelection,
        missionIndex;
    boolean redrawNeeded;
    Graphics bufferGraphics;
    int fleetSize;
    /**
     * Set 90 s ahead when a mission starts; paint ends the mission as a success only after it has
     * passed and more than 10 hits are counted.
     */
    long deadlineMillis;
    /**
     * Counts the frames of the growing black rectangle in state 4, from 0 up to 20.
     */
    int animStep;
    ScoreStore scores;
    int resultStep = 0;
    String bestText;
    String secondText;
    String thirdText;

    public GameCanvas(SC midlet) {
        animStep = 0;
        redrawNeeded = true;
        fleetSize = 2;
        missionIndex = 0;
        state = 0;
        animFlag = 0;
        menuSelection = 0;
        //空的引用
        buffer = null;
        explodeImage = null;
        backgroundImage = null;
        missionImage = null;
        cannonImage = null;
        crashImage = null;
        bomb1Image = null;
        bomb2Image = null;
        this.midlet = midlet;
        backCommand = new Command("返回", Command.SCREEN, 1);
        startCommand = new Command("开始", Command.SCREEN, 1);
        pauseCommand = new Command("暂停", Command.SCREEN, 1);
        setCommandListener(this);  //开始监听命令
        loadImages();              //转载图片

        // This first render runs before the stars and enemies exist; it works because state is 0
        // here and the home-menu branch touches neither array.
        render();
        for (int i = 0; i < 6; i++) {
            stars[i] = new Star(81, 90, i, random);
            enemies[i] = new Snake(random);
        }

        //开始游戏监听任务
        timer = new Timer();
        task = new SnakeTask(this);
        // First run at once, then every 100 ms, for the life of the canvas or until the exit menu
        // item cancels it.
        timer.schedule(task, 0, 100);

        //读取分数
        scores = new ScoreStore();
        // Each of the five strings must parse as an integer; ScoreStore seeds a new store with
        // five zero strings, so a first launch loads five zeros.
        String[] values = scores.readScores();
        for (int i = 0; i < 5; i++) {
            highScores[i] = Integer.parseInt(values[i]);
        }
        bestText   = "最佳战绩  " + highScores[0] + "分";
        secondText = "二   " + highScores[1] + "分";
        thirdText  = "三   " + highScores[2] + "分";

        System.gc();
    }

    //读取图片
    public void loadImages() {
        // Created outside the try, so the buffer and its Graphics exist even when an image file
        // fails to load.
        buffer = Image.createImage(162, 180);
        bufferGraphics = buffer.getGraphics();
        try {
            homeImage = Image.createImage("/home.png");
            arrowImage = Image.createImage("/arrow.png");
            missionImage = Image.createImage("/mission.png");
            speedImage = Image.createImage("/speed.png");
            backgroundImage = Image.createImage("/bg1.png");
            explodeImage = Image.createImage("/explose.png");
            cannonImage = Image.createImage("/pao.png");
            enemyImages = new Image[3];
            enemyImages[0] = Image.createImage("/el.png");
            enemyImages[1] = Image.createImage("/em.png");
            enemyImages[2] = Image.createImage("/en.png");
            crashImage = Image.createImage("/explose.png");
            bomb1Image = Image.createImage("/bomb1.png");
            bomb2Image = Image.createImage("/bomb2.png");
        } catch (Exception e) {
            // Loading stops at the first failing file; the image fields after it keep their
            // earlier values.
            System.out.println("error with image load: " + e);
        }
    }

    /**
     * Draws one frame of the current state into the buffer and asks for a repaint. States 1 to 3
     * first clear to black and, once the canvas has been shown, step the starfield around the
     * centre (81, 90). In state 2 a full play frame is drawn only while the game is neither over
     * nor paused; otherwise the frame stays black with stars.
     */
    public void render() {
        if (state == 1 || state == 2 || state == 3) {
            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0, 162, 180);
            if (firstShow) {
                return;
            }
            //画背景图
            bufferGraphics.translate(81, 90);
            // Stars use coordinates around the origin, so the origin is moved to the buffer centre
            // before they are drawn and moved back after.
            if (stars != null) {
                for (int i = 0; i < 6; i++) {
                    if (stars[i] != null) {
                        stars[i].moveAndDraw(bufferGraphics, random);
                    }
                }
            }
            bufferGraphics.translate(-81, -90);
        }

        //游戏框架
        if (state == 0) {
            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0,  162, 180);
            bufferGraphics.drawImage(homeImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            // Both branches draw the same arrow; only animFlag alternates between 0 and 1.
            if (animFlag == 0) {
                // Arrow rows: selection 0 at y 115, 1 at y 133, any other value at y 150.
                switch (menuSelection) {
                case 0: 
                    bufferGraphics.drawImage(arrowImage, 90, 115, Graphics.LEFT | Graphics.TOP);
                    break;
                case 1: 
                    bufferGraphics.drawImage(arrowImage, 90, 133, Graphics.LEFT | Graphics.TOP);
                    break;
                default: 
                    bufferGraphics.drawImage(arrowImage, 90, 150, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                animFlag = 1;
            } else {
                switch (menuSelection) {
                case 0: 
                    bufferGraphics.drawImage(arrowImage, 90, 115, Graphics.LEFT | Graphics.TOP);
                    break;
                case 1: 
                    bufferGraphics.drawImage(arrowImage, 90, 133, Graphics.LEFT | Graphics.TOP);
                    break;
                default: 
                    bufferGraphics.drawImage(arrowImage, 90, 150, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                animFlag = 0;
            }
            repaint();
        } 
        else if (state == 1) {
            bufferGraphics.setColor(0x00ffffff);
            bufferGraphics.drawString("星际巡航II", 35, 10, Graphics.LEFT | Graphics.TOP);
            bufferGraphics.drawString(bestText , 20, 30, Graphics.LEFT | Graphics.TOP);
            bufferGraphics.drawString(secondText, 20, 50, Graphics.LEFT | Graphics.TOP);
            bufferGraphics.drawString(thirdText, 20, 70, Graphics.LEFT | Graphics.TOP);
            bufferGraphics.drawString("2、4、6、8及方向键", 5, 90, Graphics.LEFT | Graphics.TOP);
            bufferGraphics.drawString("控制方向移动", 5, 110, Graphics.LEFT | Graphics.TOP);
            bufferGraphics.drawString("5、确认键发射炮火", 5, 130, Graphics.LEFT | Graphics.TOP);
            bufferGraphics.drawString("ExampleSoft 出品", 25, 155, Graphics.LEFT | Graphics.TOP);
            repaint();
        } 
        else if (state == 3) {
        	try {                            //可能超出索引
	            bufferGraphics.setColor(0x00ffffff);
	            // missionIndex stays within 0 to 2 on every key, command and state-4 path,
	            // matching the three rows of six briefing strings.
	            bufferGraphics.drawString(missionTexts[missionIndex][0], 10, 12, Graphics.LEFT | Graphics.TOP);
	            bufferGraphics.drawString(missionTexts[missionIndex][1], 15, 50, Graphics.LEFT | Graphics.TOP);
	            bufferGraphics.drawString(missionTexts[missionIndex][2], 10, 70, Graphics.LEFT | Graphics.TOP);
	            bufferGraphics.drawString(missionTexts[missionIndex][3], 10, 90, Graphics.LEFT | Graphics.TOP);
	            bufferGraphics.drawString(missionTexts[missionIndex][4], 36, 135, Graphics.LEFT | Graphics.TOP);
	            bufferGraphics.drawString(missionTexts[missionIndex][5], 36, 155, Graphics.LEFT | Graphics.TOP);
	            bufferGraphics.drawImage(missionImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	            repaint();
        	}
            catch (Exception ex) {
            }
        } 
        //任务界面
        else if (state == 2) {
            if (!gameOver && !paused) {	
	            // For each enemy: draw it, take a trail snapshot once it is far enough off centre,
	            // then either score that trail against the player or draw it.
	            for (int i = 0; i < fleetSize; i++) { 	//处理所有任务精灵
	                if (enemies[i].alive) {
	                	
	                    if (enemies[i].drawn) {                 //事实状态显示
	                        // kind picks one of the three enemy images, so it has to be 0, 1 or 2.
	                        bufferGraphics.drawImage(enemyImages[enemies[i].kind], enemies[i].posX, enemies[i].posY, Graphics.HCENTER | Graphics.VCENTER);
	                        enemies[i].drawn = false;
	                    } else {
	                        bufferGraphics.drawImage(enemyImages[enemies[i].kind], enemies[i].posX, enemies[i].posY, Graphics.HCENTER | Graphics.VCENTER);
	                        enemies[i].drawn = true;
	                    }
	                    // The operators here do not short-circuit. An enemy right of x 90
	                    // re-snapshots every frame, even while trailing; one left of 70 starts only
	                    // when idle. A sign of 0 means right of or below the point (81, 75), and 1
	                    // means left or above.
	                    if (enemies[i].posX > 90 | (enemies[i].posX < 70 & !enemies[i].trailing)) {    //处理移动
	                        enemies[i].trailing = true;
	                        enemies[i].trailX = enemies[i].posX;
	                        enemies[i].trailY = enemies[i].posY;
	                        if (enemies[i].posX > 81) {
	                            enemies[i].signX = 0;
	                        } else {
	                            enemies[i].signX = 1;
	                        }
	                        if (enemies[i].posY > 75) {
	                            enemies[i].signY = 0;
	                        } else {
	                            enemies[i].signY = 1;
	                        }
	                    }
	                }
	                // The trail point moves only through shiftFleet as the player steers, and it
	                // is handled whether or not the enemy is alive. With the target at (81, 75) a
	                // hit needs trailX 71 to 91 and trailY 66 to 84; each hit costs one life and
	                // ends the trail.
	                if (enemies[i].trailing) {        		//处理移过
	                    if (enemies[i].trailX >= targetX - 10 & enemies[i].trailX <= targetX + 10 & enemies[i].trailY > targetY - 10 & enemies[i].trailY < targetY + 10) {
	                        remainingLives--;
	                        enemies[i].trailing = false;
	                        livesText = Integer.toString(remainingLives);
	                        continue;
	                    }
	                    //处理移过路径的图象改变
	                    if (enemies[i].bomb1Next) {
	                        // A live trail alternates the bomb1 and bomb2 images on successive
	                        // frames.
	                        bufferGraphics.drawImage(bomb1Image, enemies[i].trailX, enemies[i].trailY, Graphics.HCENTER | Graphics.VCENTER);
	                        enemies[i].bomb1Next = false;
	                        continue;
	                    }
	                    bufferGraphics.drawImage(bomb2Image, enemies[i].trailX, enemies[i].trailY, Graphics.HCENTER | Graphics.VCENTER);
	                    enemies[i].bomb1Next = true;
	                }
	            }

	            // Each hit adds 10 points times the mission number, so mission index 2 scores 30
	            // per hit; resetting fireIndex to 100 makes every hit count once.
	            if (fireIndex < 6) { 				//处理被射中
	                bufferGraphics.drawImage(explodeImage, 78, 72, Graphics.HCENTER | Graphics.VCENTER);
	                enemies[fireIndex].alive = true;
	                hitCount++;
	                hitText = Integer.toString(hitCount);
	                fireIndex = 100;
	                score += (missionIndex + 1)*10;
	            }

	            // The shot is shown for one frame only; the fire key sets fireRequested and it is
	            // cleared here.
	            if (fireRequested) { 			//处理被发射
	                if (cannonMode == 1) {
	                    bufferGraphics.drawImage(cannonImage, 81, 107, Graphics.HCENTER | Graphics.VCENTER);
	                } else {
	                    bufferGraphics.drawImage(cannonImage, 81, 109, Graphics.HCENTER | Graphics.VCENTER);
	                }
	                fireRequested = false;
	            }

	            // Radar: each enemy position is scaled by toGridCoord and offset to (26, 21) as a
	            // 2x2 red dot; an enemy at (81, 75) lands at (31, 25).
	            bufferGraphics.translate(26, 21);  		//处理雷达坐标变换

	            bufferGraphics.setColor(0xff, 0, 0);
	            for (int i = 0; i < fleetSize; i++) {
	                bufferGraphics.fillRect(toGridCoord(enemies[i].posX), toGridCoord(enemies[i].posY), 2, 2);
	            }
	            bufferGraphics.translate(-26, -21);

	            // Grey text for the hit count and score over the speed panel at the bottom.
	            bufferGraphics.setColor(0x73, 0x73, 0x73);
	            bufferGraphics.drawImage(speedImage, 0, 150, Graphics.LEFT | Graphics.TOP);
	            bufferGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
	            bufferGraphics.drawString(hitText, 100, 150, Graphics.LEFT | Graphics.TOP);
	            bufferGraphics.drawString(Integer.toString(score), 110, 163, Graphics.LEFT | Graphics.TOP);

	            bufferGraphics.setColor(0xc1, 0xc1, 0xc1);
	            // Width is 4 px per lost life: with 7 lives left the bar is 12 px wide.
	            bufferGraphics.fillRect(19, 154, (10 - remainingLives)*4, 7);

	           
	            // offTrack is set by a blocked move in handleMove and cleared on any key release,
	            // so the warning shows only while a key is held against the limit.
	            if (offTrack) {
	                bufferGraphics.setColor(0xff, 0x00, 0x00);
	                bufferGraphics.drawString("偏离航线", 50, 40, Graphics.LEFT | Graphics.TOP);
	                bufferGraphics.drawString("请返回", 60, 60, Graphics.LEFT | Graphics.TOP);
	            }

	            // At zero lives this frame still draws the crash and failure text; paint then sets
	            // gameOver, so later frames skip the play branch.
	            if (remainingLives <= 0) {
	                bufferGraphics.drawImage(crashImage, targetX, targetY, Graphics.HCENTER | Graphics.VCENTER);
	                bufferGraphics.setColor(0xff, 0x00, 0x00);
	                bufferGraphics.drawString("任务失败!", 50, 50, Graphics.LEFT | Graphics.TOP);
	            } 
	            // Drawn last and centred on the target, so it overlays the enemies and trails
	            // under it.
	            bufferGraphics.drawImage(backgroundImage, targetX, targetY, Graphics.HCENTER | Graphics.VCENTER);
	            repaint();
	            return;
            }
        } 

        else if (state == 4) {		//处理结果显示图象
            try {
                bufferGraphics.setColor(0x00000000);
                // The rectangle grows around (81, 90): at step 10 it is 80x90 at (41, 45), and
                // step 19 gives 152x171 at (5, 4).
                if (animStep < 20) {
                    bufferGraphics.fillRect(81 - animStep * 4, (180 - animStep * 9) / 2, animStep * 8, animStep * 9);
                    ++animStep;
                    repaint();
                } 
                else {
                    bufferGraphics.fillRect(0, 0, 162, 180);
                    bufferGraphics.setColor(0X00ffffff);
                    bufferGraphics.drawString("任务完成",55,85,Graphics.LEFT | Graphics.TOP);
                    repaint();
                    // Blocks the calling thread for two seconds. It then moves to the next
                    // mission, wrapping 2 to 0, and shows its briefing. animStep is cleared on
                    // entering state 4 in paint.
                    Thread.sleep(2000);
                    if (missionIndex < 2) {
                        missionIndex++;
                    } else {
                        missionIndex = 0;
                    }
                    redrawNeeded = true;
                    state = 3;
                }
            } 
            catch (Exception e) {
            }
        }
    }

    //处理雷达坐标变换
    private int toGridCoord(int n) {
        // Divides by 16 while rounding toward zero and keeping the sign: 40 gives 2, -40 gives -2,
        // -15 gives 0.
        int r = 0;
        if (n < 0) {
            r = -((-n) >>> 4);
        } else {
            r = n >>> 4;
        }
        return r;
    }

    /**
     * Besides copying the buffer, paint drives state changes. No lives left marks game over. Once
     * the deadline has passed with more than 10 hits, the game enters state 4 a single time (the
     * state != 4 check ensures this) and clears hitCount and animStep.
     */
    public void paint(Graphics g) {
        // The copy comes first, so the checks below only change what the next render draws.
        g.drawImage(buffer, 0, 0, 0);
        if (remainingLives <= 0) {
            markGameOver();
        } else if (deadlineMillis < System.currentTimeMillis() && hitCount > 10 && state != 4) {
            animStep = 0;
            state = 4;	                
            hitCount = 0;
            // Pause is removed and Start kept, so Start is on screen when state 4 later moves on
            // to the briefing.
            removeCommand(pauseCommand);
            removeCommand(startCommand);
            addCommand(startCommand);
        }
    }

    //重置游戏
    public void resetGame() {
        // Restores the per-run values before a new run, while missionIndex and the high scores are
        // kept; offsets restart at 50 and the fleet size follows the current mission.
        animStep = 0;
        score = 0;
        fleetSize = 2 * (missionIndex + 1);
        redrawNeeded = true;
        hitCount = 0;
        hitText = "0";
        fireRequested = false;
        cannonMode = 1;
        offsetX = 50;
        offsetY = 50;
        lastDirection = 0;
        offTrack = false;
        remainingLives = 10;
        livesText = "10";
        gameOver = false;
        System.gc();
    }

    public void markGameOver() {
        // Only stops the state 2 drawing; state and commands stay as they are.
        gameOver = true;
    }

    //命令解释
    public void commandAction(Command c, Displayable d) {
        // Back: play records the score and goes to the score page, the briefing and score page go
        // home, and state 4 returns to the briefing.
        if (c == backCommand) { 				 //返回命令
            if (state == 2) {
                recordScore();
                removeCommand(pauseCommand);
                removeCommand(startCommand);
                state = 1;
            } 
            else if (state == 3) {
                removeCommand(backCommand);
                removeCommand(startCommand);
                state = 0;
            } 
            else if (state == 1) {
                removeCommand(backCommand);
                state = 0;
            } 
            else if (state == 4) {
                removeCommand(pauseCommand);
                addCommand(startCommand);
                // resultStep is cleared here and on mission start from the menu.
                resultStep = 0;
                state = 3;
            }
        } 
        else if (c == startCommand) {  			// 开始命令
            // Start in the briefing begins the chosen mission just as FIRE does in keyReleased,
            // with 2, 4 or 6 enemies and a 90 000 ms deadline; during play it only resumes after a
            // pause.
            if (state == 3) {
                fleetSize = 2 * (missionIndex + 1);
                state = 2;
                removeCommand(startCommand);
                addCommand(pauseCommand);
                paused = false;
                deadlineMillis = System.currentTimeMillis() + 90000L;	//任务限时
            } 
            else if (state == 2) {
                removeCommand(startCommand);
                addCommand(pauseCommand);
                paused = false;
            }
        } 
        else if (c == pauseCommand) {  			//暂停命令
            // Pause swaps itself for Start; while paused, render draws no play frame until Start
            // is chosen.
            removeCommand(pauseCommand);
            addCommand(startCommand);
            paused = true;
        }
    }

    //用户改变事件时
    protected void keyRepeated(int key) {
        // Every press moves once in keyPressed. A held key moves again here only when the device
        // reports repeat events. Otherwise the key goes to task.setPending on press and
        // task.clearPending on release, so exactly one path repeats it.
        if (state == 2 && hasRepeatEvents()) {
            handleMove(key);
        }
    }
    
    //用户有按动作
    protected void keyPressed(int key) {
        if (state == 2) {
            handleMove(key);
        }
        if (state == 2 && !hasRepeatEvents()) {
            task.setPending(key);
        }
    }

    //用户没有按动作
    protected void keyReleased(int key) {
        // In play a release also clears lastDirection and the off-track warning.
        if (state == 2) {
            if (!hasRepeatEvents()) {
                task.clearPending(key);
            }
            lastDirection = 0;
            offTrack = false;
        } 
        
        else if (state == 0) { 	//首页中没有用keyPressed方法而是用keyReleased方法
            // UP and LEFT step back, RIGHT and DOWN step forward, wrapping within 0 to 2.
            switch (getGameAction(key)) {
            case UP: 
                if (menuSelection > 0) {
                    menuSelection--;
                } else {
                    menuSelection = 2;
                } break;
            case LEFT: 
                if (menuSelection > 0) {
                    menuSelection--;
                } else {
                    menuSelection = 2;
                } break;
            case RIGHT: 
                if (menuSelection < 2) {
                    menuSelection++;
                } else {
                    menuSelection = 0;
                } break;
            case DOWN: 
                if (menuSelection < 2) {
                    menuSelection++;
                } else {
                    menuSelection = 0;
                } break;
            case FIRE: 
                switch (menuSelection) {
                case 0: 
                    // startCount is also raised by startApp, which runs before the canvas is
                    // shown, so the count is above 1 here and every mission started from the menu
                    // resets the game first.
                    midlet.startCount++;
                    if (midlet.startCount > 1) {
                        resetGame();
                    }
                    resultStep = 0;
                    state = 3;
                    addCommand(backCommand);
                    addCommand(startCommand);
                    break;
                case 1: 
                    state = 1;
                    addCommand(backCommand);
                    break;
                case 2: 
                    // Exit cancels the task and timer, saves all five scores to the store and ends
                    // the MIDlet.
                    task.cancel();
                    timer.cancel();
                    timer = null;
                    task = null;
                    gameOver = true;
                    saveScores();
                    midlet.exitApp();
                    break;
                } break;
            }
        } 
        
        else if (state == 3) { 	//选择任务
            // The arrows cycle missionIndex through 0 to 2 (UP and LEFT back, DOWN and RIGHT
            // forward); FIRE starts the chosen mission.
            switch (getGameAction( key)) {
            case UP: 
                if (missionIndex > 0) {
                    missionIndex--;
                } else {
                    missionIndex = 2;
                } redrawNeeded = true;
                break;
            case DOWN: 
                if (missionIndex < 2) {
                    missionIndex++;
                } else {
                    missionIndex = 0;
                } redrawNeeded = true;
                break;
            case RIGHT: 
                if (missionIndex < 2) {
                    missionIndex++;
                } else {
                    missionIndex = 0;
                } redrawNeeded = true;
                break;
            case LEFT: 
                if (missionIndex > 0) {
                    missionIndex--;
                } else {
                    missionIndex = 2;
                } redrawNeeded = true;
                break;
            case FIRE: 
                fleetSize = 2 * (missionIndex + 1);
                state = 2;
                removeCommand(startCommand);
                addCommand(pauseCommand);
                paused = false;
                // The mission lasts 90 s from this moment.
                deadlineMillis = System.currentTimeMillis() + 90000L;
                break;
            }
        }
    }
    
    //处理用户事件
    public void handleMove(int key) {
        //方向键
        switch (getGameAction(key)) {
        // UP and LEFT stop raising their offset once it is past 225, RIGHT and DOWN stop lowering
        // it once it is below -45; a blocked move sets offTrack and leaves the fleet where it is.
        // From 50, the 36th UP press reaches 230 and the 37th only warns.
        case UP: 								//上
            if (offsetY > 225) {
                offTrack = true;
            } else {
                offsetY += 5;
                shiftFleet(false, 6);
            } lastDirection = 3;
            // Returning stops a key that has a game action from also matching the number-key
            // switch, so a key mapped both to UP and to 2 moves once.
            return;
        case LEFT: 								//左
            if (offsetX > 225) {
                offTrack = true;
            } else {
                offsetX += 5;
                shiftFleet(true, 6);
            } lastDirection = 1;
            return;
        case RIGHT: 							//右
            if (offsetX < -45) {
                offTrack = true;
            } else {
                offsetX -= 5;
                shiftFleet(true, -6);
            } lastDirection = 2;
            return;
        case DOWN: 								//下
            if (offsetY < -45) {
                offTrack = true;
            } else {
                offsetY -= 5;
                shiftFleet(false, -6);
            } lastDirection = 4;
            return;
        case FIRE: 								//确定
            // Each shot toggles cannonMode between 1 and 2.
            fireRequested = true;
            if (cannonMode == 2) {
                cannonMode = 1;
            } else {
                cannonMode++;
            } return;
        } 
        //数字键
        switch (key) {
        // Number keys that the device maps to none of the actions above get the same handling,
        // with 5 firing.
        case KEY_NUM2: 					     	//上
            if (offsetY > 225) {
                offTrack = true;
            } else {
                offsetY += 5;
                shiftFleet(false, 6);
            } lastDirection = 3;
            break;
        case KEY_NUM4: 					     	//左
            if (offsetX > 225) {
                offTrack = true;
            } else {
                offsetX += 5;
                shiftFleet(true, 6);
            } lastDirection = 1;
            break;
        case KEY_NUM6: 							//右
            if (offsetX < -45) {
                offTrack = true;
            } else {
                offsetX -= 5;
                shiftFleet(true, -6);
            } lastDirection = 2;
            break;
        case KEY_NUM8: 				 			//下
            if (offsetY < -45) {
                offTrack = true;
            } else {
                offsetY -= 5;
                shiftFleet(false, -6);
            } lastDirection = 4;
            break;
        case KEY_NUM5: 				 		   	//发射
            fireRequested = true;
            if (cannonMode == 2) {
                cannonMode = 1;
            } else {
                cannonMode++;
            }
            break;
        }
    }

    //处理移动
    public void shiftFleet(boolean horizontal, int delta) {
        // Moves the live position and the trail point together by delta, so trails keep their
        // place relative to the enemies while the view scrolls; only the first fleetSize enemies
        // move.
        if (horizontal) {
            for (int i = 0; i < fleetSize; i++) {
                enemies[i].trailX += delta;
                enemies[i].posX += delta;
            } 
            return;
        } else {
            for (int i = 0; i < fleetSize; i++) {
                enemies[i].trailY += delta;
                enemies[i].posY += delta;
            } return;
        }
    }

    //保存分数
    void saveScores() {
        // Slot i goes to record ID i+1, the IDs of the five records ScoreStore creates; the store
        // is closed afterwards.
        for (int i = 0; i < 5; i++) {
            scores.writeScore(highScores[i] + "", i + 1);
        }
        scores.close();
    }

    //记录分数
    public void recordScore() {
        // Inserts the score at the first slot it beats and ends the loop by setting i to 1000.
        // {50, 40, 30, 0, 0} with 45 becomes {50, 45, 40, 30, 0}; a tie goes below the equal
        // score.
        for (int i = 0; i < 5; i++) {
            if (score > highScores[i]) {
                insertScore(score, i);
                i = 1000;
            } 
        }
        // The score page texts are rebuilt from the top three slots.
        bestText   = "最佳战绩  " + highScores[0] + "分";
        secondText = "二   " + highScores[1] + "分";
        thirdText  = "三   " + highScores[2] + "分";
    }

    //插入分数
    private void insertScore(int newScore, int place) {
        // Shifts the slots from place onward down by one, dropping slot 4, then writes the new
        // score into place.
        for (int i = 4; i > place; i--) {
            highScores[i] = highScores[i - 1];
        } highScores[place] = newScore;
    }

    //仅做初始化使用
    protected void showNotify() {
        // From now on states 1 to 3 draw stars and text instead of a blank frame.
        firstShow = false;
    }

    protected void hideNotify() {
    }
}
