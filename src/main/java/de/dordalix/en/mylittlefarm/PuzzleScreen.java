/*
 * Runs one timed match-three round on an 8×8 grid of Tile objects, from goal setup to the result
 * dialog. The constructor draws one to three random goals and derives the time limit from them.
 * Each goal is either a score total for one colour or a number of runs of four in that colour.
 * attach() fills the board, adds a forced move when hasPlayableMove() finds none, and shows either
 * the intro text or the goals panel; closing that panel in onSelect() starts the clock. Input
 * handlers move a cursor and start swaps, while update() steps the gameState machine through swap,
 * match resolution, column refill and cascades, ending the round on timeout or when every goal is
 * met. tiles, gameState, the goal tables, the static paused flag and the static Tile.moving and
 * Tile.falling counters are shared by all of these.
 */
package de.dordalix.en.mylittlefarm;

public final class PuzzleScreen extends Widget {

    /**
     * alertLevel ranges 0 to 3. resolveMatches() raises it to 3 for a run longer than three, or to
     * at least 2 for a run of three. It drops by one every 60 update() calls and after each failed
     * swap. levelIcon's frame, kept within 0 to 2, walks one step per update() toward it;
     * alertTick counts the calls between drops.
     */
    private byte         alertLevel,alertTick;
    private TextLabel    panelTitle;
    private FramePanel   panel;
    private MovingSprite backButton,nextButton;
    private SplitButtonBar timerBar;
    /**
     * goalCells[i] holds four glyphs from the digit font for goal i: the tens digit, the units
     * digit, a separator set to frame 10 in layoutGoals(), and, for count goals, the required run
     * length. goalIcons[i] is the colour orb centred over cell 3.
     */
    private ImageSprite[][] goalCells;
    /**
     * During play effectSprites has one slot per goal. A non-null slot is an explosion running
     * over that goal's icon, and it blocks a new explosion for that goal until update() removes it
     * after frame 7. When the round is won the array is replaced by five sparkles placed around
     * the result dialog.
     */
    private ImageSprite[] goalIcons,effectSprites;
    private ImageSprite background,headerBar,titleSprite,levelIcon,goalIcon,leftArrow,rightArrow,upArrow,downArrow,panelIcon;
    private FramePanel   framePanel;
    private PagedTextList dialog;
    private ScrollMenu   pauseMenu;
    /**
     * Indexed [column][row], both 0 to 7, with row 0 at the top. Entries are swapped and reordered
     * as tiles move, but the 64 Tile objects created in attach() are reused for the whole round;
     * cleared tiles are recoloured and dropped back in from above.
     */
    private Tile[][]     tiles;
    /**
     * Scratch buffers. resolveMatches() collects the wild tiles of a run into them, and the refill
     * step in update() uses hRun for kept tiles and vRun for cleared tiles of one column. A line
     * has eight tiles, so eight slots are enough in both uses.
     */
    private Tile[]       hRun=new Tile[8];
    private Tile[]       vRun=new Tile[8];
    /**
     * tileScores[c] is the running reward total for colour c, read by score goals (type 0).
     * tileCounts[c][k] counts runs of colour c that were at least k+3 tiles long, read by count
     * goals (type 1) at index goalTable[i][3]-3.
     */
    private short        tileScores[]=new short[6];
    private short[][]    tileCounts=new short[6][6];
    private ColoredPanel highlight;
    /**
     * The cursor highlight's stroke steps through these eight colours, one step per update() in
     * state 0, wrapping to index 0.
     */
    private int[]        tileTints={0xFFFFFF,0xFAFF6D,0xFFD200,0xFE5E08,0xFE5E08,0xFE5E08,0xFFD200,0xFAFF6D};
    /**
     * gameState drives update() and the input handlers. 0 moves the cursor; 1 means a tile is
     * picked and arrows show. 2 animates a swap, 3 animates a swap back, and 4 waits on
     * Tile.falling, then drops and refills columns. 5 waits for the refill to settle, 6 shows the
     * intro text, 7 the goals panel, and 8 the finished round. goalTable[i] holds {type, target,
     * colour, run length} for goal i.
     */
    private byte         cursorCol,cursorRow,targetCol,targetRow,
                         gameState,tintIndex,arrowFrame,goalTable[][];
    /**
     * tileSize is the pixel size of one cell. millisLeft is the clock's remainder, recomputed by
     * update() during play and used to rebase endMillis when play resumes. timeLimitSeconds is
     * fixed by the constructor.
     */
    private int          tileSize,millisLeft,timeLimitSeconds;
    /**
     * paused is static and stays true until the goals panel is closed, and again while the
     * pause menu is open. While it is true, update() and onClick() return at once. roundOver
     * becomes true once the round has ended.
     */
    static boolean       paused,roundOver;
    /**
     * endMillis is the System.currentTimeMillis() value at which the clock reaches zero; it is
     * recomputed whenever play starts or resumes.
     */
    private long         startMillis,endMillis;
    /**
     * hasBigMatch is set by resolveMatches() when any run of four or more was seen, and cleared
     * once the refill step has turned one recycled tile into kind 6 or 7. levelCleared becomes
     * true once every goal is met; nothing in this class resets it.
     */
    private boolean      hasBigMatch,levelCleared;

    /**
     * Builds everything that does not depend on the board: pause menu, softkey buttons, HUD
     * sprites, goals and the time limit. The tiles themselves are created in attach(). tileSize
     * comes from the orb sheet, and the widget spans eight tiles each way.
     */
    public PuzzleScreen() {

        ImageSheet orbs=GameView.loadSprite(GameView.orbsId);
        posX=0;posY=0;
        tileSize=orbs.getTileSize();
        width=tileSize*8;
        height=tileSize*8;

        // Three pause-menu entries. The second and third wrap command 39 or 22 in a command 43
        // together with this screen; handleCommand() here handles 39 and 22.
        pauseMenu=new ScrollMenu((byte) 5);
        pauseMenu.addItem(new TextLabel(SpriteHolder.getText(4)),new MovingSprite(GameView.loadSprite(GameView.menuIconsId),1),new Command((short) 8));
        pauseMenu.addItem(new TextLabel(SpriteHolder.getText(52)),new MovingSprite(GameView.loadSprite(GameView.menuIconsId),9),new Command((short) 43,new Object[]{this,new Command((short) 39)}));
        pauseMenu.addItem(new TextLabel(SpriteHolder.getText(51)),new MovingSprite(GameView.loadSprite(GameView.menuIconsId),8),new Command((short) 43,new Object[]{this,new Command((short) 22)}));
        // Stays hidden until onRightSoftkey() opens it.
        pauseMenu.setVisible(false);

        background=new ImageSprite(GameView.loadSprite(GameView.bgTileId),0,0,GameView.screenWidth,GameView.screenHeight);
        backButton=new MovingSprite(GameView.loadSprite(GameView.softkeysId),0);
        backButton.setPosition(0,GameView.screenHeight-backButton.getHeight());
        backButton.restart(0,0);
        nextButton=new MovingSprite(GameView.loadSprite(GameView.softkeysId),2);
        nextButton.setPosition(GameView.screenWidth-nextButton.getWidth(),GameView.screenHeight-nextButton.getHeight());

        levelIcon=new ImageSprite(GameView.loadSprite(GameView.avatarId));
        goalIcon=new ImageSprite(GameView.loadSprite(GameView.hourglassId));

        goalCells=new ImageSprite[3][4];
        goalIcons=new ImageSprite[3];
        effectSprites=new ImageSprite[3];
        ImageSheet miniOrbs=GameView.loadSprite(GameView.miniorbsId);
        ImageSheet miniOrbFont=GameView.loadSprite(GameView.miniorbFontId);
        // Three rows are always built, whatever the goal count, so any goal index up to 2 has its
        // sprites.
        for (int i=2;i>=0;--i) {
            goalCells[i][0]=new ImageSprite(miniOrbFont);
            goalCells[i][1]=new ImageSprite(miniOrbFont);
            goalCells[i][2]=new ImageSprite(miniOrbFont);
            goalCells[i][3]=new ImageSprite(miniOrbFont);
            goalIcons[i]=new ImageSprite(miniOrbs);
        }

        paused=true;
        roundOver=false;

        // counts stays null only in the default case, where no goal tables exist.
        byte[]   counts=null;
        byte[]   targets;
        byte[]   types;
        byte     colors[]=new byte[]{-1,-1,-1};
        byte[]   pool=new byte[]{0,1,2,3,4,5};
        // pick three distinct goal colours; colours 3 and 4 exclude each other
        for (int i=0;i<3;i++) {
            // colors[i] stays -1 until a draw hits a pool slot still holding its own index; taken
            // or excluded slots hold -1, so such draws are retried. Example: drawing 3 first
            // leaves pool {0,1,2,-1,-1,5}, so later goals get only 0, 1, 2 or 5. Only one of 3 and
            // 4 can ever be picked, so at most three slots are cleared before the third pick and a
            // free slot always remains.
            while (colors[i]<0) {
                colors[i]=pool[GameView.randomInt(6)];
                if (colors[i]>=0) {
                    pool[colors[i]]=-1;
                    if (colors[i]==3) pool[4]=-1;
					else if (colors[i]==4) pool[3]=-1;
                }
            }
        }

        // Per-column tables. types lists the goal types that goals after the first are drawn from,
        // with more type 1 entries in later columns. targets lists score targets, and counts lists
        // the required number of runs of four.
        switch (GameView.currentColumn) {
            case 0: 
                types=new byte[]{0,0,0,1};
                targets=new byte[]{12,12,15,15,15,18,18};
                counts=new byte[]{1,1,2};
                break;
            case 1: 
                types=new byte[]{0,0,0,1,1};
                targets=new byte[]{18,18,21,21,21,24,24};
                counts=new byte[]{1,1,1,2,2};
                break;
            case 2: 
                types=new byte[]{0,0,1,1};
                targets=new byte[]{24,24,27,27,27,30,30};
                counts=new byte[]{1,1,2,2};
                break;
            case 3: 
                types=new byte[]{0,0,1,1,1};
                targets=new byte[]{30,30,33,33,37,37};
                counts=new byte[]{1,2,2,2,3};
                break;
            case 4: 
                types=new byte[]{0,1,1,1};
                targets=new byte[]{37,40,40,43,43,46};
                counts=new byte[]{2,2,3,3};
                break;
            default:
                targets=null;
                types=null;
                break;
        }

        // One goal per column step. Difficulty 0 adds 0 or 1 goal and raises every score target by
        // 3; difficulty 2 adds one goal and raises targets by 6. The cap of 3 matches goalCells.
        // Example: column 1 at difficulty 2 gives 3 goals with score targets from 24 to 30.
        int goalCount=GameView.currentColumn+1;
        if (GameView.difficulty==0) {
            goalCount=goalCount+GameView.randomInt(2);
            for (int i=0;i<targets.length;i++) targets[i]=(byte) (targets[i]+3);
        }
        if (GameView.difficulty==2) {
            goalCount=goalCount+1;
            for (int i=0;i<targets.length;i++) targets[i]=(byte) (targets[i]+6);
        }
        if (goalCount>3) goalCount=3;

        goalTable=new byte[goalCount][4];
        // Goal 0 is always a score goal. Goal i takes colors[i], so no two goals share a colour.
        goalTable[0][0]=0;
        for (int i=1;i<goalCount;i++) goalTable[i][0]=types[GameView.randomInt(types.length)];

        // Three seconds per score-target point and 36 seconds per required run, with a floor of
        // 90. Example: a target of 27 (81 s) plus a count goal of 2 runs (72 s) gives 153 s. A
        // lone target of 15 gives 45 s, which is raised to 90.
        timeLimitSeconds=0;
        for (int i=0;i<goalCount;i++) {
            if (goalTable[i][0]==0) {
                goalTable[i][1]=targets[GameView.randomInt(targets.length)];
                goalTable[i][2]=colors[i];
                timeLimitSeconds=timeLimitSeconds+goalTable[i][1]*3;
            } else {
                goalTable[i][1]=counts[GameView.randomInt(counts.length)];
                goalTable[i][2]=colors[i];
                // The run length is fixed at 4, so count goals ask for runs of four or more in
                // their colour.
                goalTable[i][3]=4;
                timeLimitSeconds=timeLimitSeconds+goalTable[i][1]*36;
            }
        }
        if (timeLimitSeconds<90) timeLimitSeconds=90;

        // The bar starts full, with maximum and value both timeLimitSeconds; update() lowers the
        // value in whole seconds.
        timerBar=new SplitButtonBar(0,0,GameView.loadSprite(GameView.timebarId),0,1,2,3,4,5,(byte) 0,GameView.screenWidth,timeLimitSeconds,timeLimitSeconds,(byte) 0);

        // backButton fires command 7. nextButton fires command 8, the same code as the first
        // pause-menu entry.
        backButton.setPressCommand(new Command((short) 7));
        nextButton.setPressCommand(new Command((short) 8));
    }

    /**
     * Refreshes the goal counters. Remaining equals target minus progress,
     * floored at 0, split into a tens digit (hidden when 0) and a units digit. Example: a target
     * of 27 with 9 scored shows 1 and 8. Targets top out at 46+6, so two digits suffice. Count
     * goals also show their run length in cell 3.
     */
    private void updateGoalCounters() {
        int score,clears;
        for (int i=0;i<goalTable.length;i++) {
            if (goalTable[i][0]==0) {
                // Targets are at most 46+6 and tileScores only grows, so score is at most the
                // target and can fall below zero, hence the floor.
                score=goalTable[i][1]-tileScores[goalTable[i][2]];
                if (score<0) score=0;
                clears=score/10;
                score=score%10;
                if (clears!=0) {
                    goalCells[i][0].setVisible(true);
                    goalCells[i][0].setFrameIndex(clears);
                } else {
                    goalCells[i][0].setVisible(false);
                }
                goalCells[i][1].setVisible(true);
                goalCells[i][1].setFrameIndex(score);
                goalCells[i][3].setVisible(false);
                goalIcons[i].setFrameIndex(goalTable[i][2]);
            } else if (goalTable[i][0]==1) {
                // For the fixed run length of 4 this reads tileCounts[colour][1]. Example: a goal
                // of 2 runs with 1 run of four or five recorded shows 1.
                score=goalTable[i][1]-tileCounts[goalTable[i][2]][goalTable[i][3]-3];
                if (score<0) score=0;
                clears=score/10;
                score=score%10;
                if (clears!=0) {
                    goalCells[i][0].setVisible(true);
                    goalCells[i][0].setFrameIndex(clears);
                } else {
                    goalCells[i][0].setVisible(false);
                }
                goalCells[i][1].setVisible(true);
                goalCells[i][1].setFrameIndex(score);
                goalCells[i][3].setVisible(true);
                goalCells[i][3].setFrameIndex(goalTable[i][3]);
                goalIcons[i].setFrameIndex(goalTable[i][2]);
            }
        }
    }

    /**
     * Places the goal glyphs for one of three contexts: the goals panel when gameState is already
     * 7, a horizontal strip in the top header when orientation is 0, or a vertical list in the
     * side header otherwise. Each goal spans 6.5 cell widths, with cells at offsets 0, 1, 2.5 and
     * 4.5 widths and the icon centred on cell 3. It reads panel and panelTitle in state 7 and
     * headerBar otherwise.
     */
    private void layoutGoals() {
        if (gameState==7) {
            int itemHeight=goalCells[0][0].getHeight()*3;
            // 3w + 4w - w/2 = 6.5 cell widths; with cells 10 px wide this is 65 px per row.
            int itemWidth=goalCells[0][0].getWidth()*3+goalCells[0][0].getWidth()*4-goalCells[0][0].getWidth()/2;
            int posX=panel.getCenterX()-itemWidth/2;
            int posY=panelTitle.getPosY()+panelTitle.getHeight()+goalCells[0][0].getHeight();
            for (int i=0;i<goalTable.length;i++) {
                int cellX=posX;
                goalCells[i][0].setPosition(cellX,posY);
                cellX+=goalCells[i][0].getWidth();
                goalCells[i][1].setPosition(cellX,posY);
                cellX+=goalCells[i][0].getWidth()+goalCells[i][0].getWidth()/2;
                goalCells[i][2].setPosition(cellX,posY);
                goalCells[i][2].setFrameIndex(10);
                cellX+=goalCells[i][0].getWidth()+goalCells[i][0].getWidth();
                goalCells[i][3].setPosition(cellX,posY);
                goalIcons[i].setPosition(goalCells[i][3].getPosX()+goalCells[i][3].getWidth()/2-goalIcons[i].getWidth()/2,goalCells[i][3].getPosY()+goalCells[i][3].getHeight()/2-goalIcons[i].getHeight()/2);
                posY+=itemHeight;
            }
        } else if (GameView.orientation==0) {
            int cellWidth=goalCells[0][0].getWidth();
            // Total strip width is n items of 6.5 widths minus the trailing half-width gap.
            // Example: cellWidth 10 and three goals give 55*3 + 20 + 5 = 190 px, which is centred
            // between goalIcon's left edge and the header's right edge.
            int width=(cellWidth*5+cellWidth/2)*goalTable.length+(goalTable.length-1)*cellWidth+cellWidth/2;
            int posX=goalIcon.getPosX()+(headerBar.getPosX()+headerBar.getWidth()-goalIcon.getPosX())/2-width/2;
            // The row sits below goalIcon; the offset centres the shorter digit cells against the
            // taller goal icons.
            int posY=goalIcon.getPosY()+goalIcon.getHeight()+(goalIcons[0].getHeight()-goalCells[0][0].getHeight())/2;
            for (int i=0;i<goalTable.length;i++) {
                goalCells[i][0].setPosition(posX,posY);
                posX+=cellWidth;
                goalCells[i][1].setPosition(posX,posY);
                posX+=cellWidth/2+cellWidth;
                goalCells[i][2].setPosition(posX,posY);
                goalCells[i][2].setFrameIndex(10);
                posX+=cellWidth+cellWidth;
                goalCells[i][3].setPosition(posX,posY);
                goalIcons[i].setPosition(goalCells[i][3].getPosX()+goalCells[i][3].getWidth()/2-goalIcons[i].getWidth()/2,goalCells[i][3].getPosY()+goalCells[i][3].getHeight()/2-goalIcons[i].getHeight()/2);
                // The stride is 1 + 1.5 + 2 + 2 = 6.5 cell widths, matching the width computed
                // above.
                posX+=cellWidth+cellWidth;
            }
        } else {
            int itemWidth=goalCells[0][0].getWidth()*3+goalCells[0][0].getWidth()*4-goalCells[0][0].getWidth()/2;
            int itemHeight=goalCells[0][0].getHeight()*3;
            int posX=headerBar.getCenterX()-itemWidth/2;
            int posY=levelIcon.getPosY()+levelIcon.getHeight()+goalCells[0][0].getHeight();
            for (int i=0;i<goalTable.length;i++) {
                int cellX=posX;
                goalCells[i][0].setPosition(cellX,posY);
                cellX+=goalCells[i][0].getWidth();
                goalCells[i][1].setPosition(cellX,posY);
                cellX+=goalCells[i][0].getWidth()+goalCells[i][0].getWidth()/2;
                goalCells[i][2].setPosition(cellX,posY);
                goalCells[i][2].setFrameIndex(10);
                cellX+=goalCells[i][0].getWidth()+goalCells[i][0].getWidth();
                goalCells[i][3].setPosition(cellX,posY);
                goalIcons[i].setPosition(goalCells[i][3].getPosX()+goalCells[i][3].getWidth()/2-goalIcons[i].getWidth()/2,goalCells[i][3].getPosY()+goalCells[i][3].getHeight()/2-goalIcons[i].getHeight()/2);
                posY+=itemHeight;
            }
        }
    }

    /**
     * Starts one explosion over each goal icon whose type and colour match the event and that has
     * none running. Count-goal events pass the run length and skip goals needing a longer run.
     * Score events pass 0, which is never compared. Example: with a run length of 4, a run of 3 in
     * that colour shows nothing and a run of 5 does.
     */
    private void spawnMatchEffects(byte type, byte color, byte length) {
        for (int i=0;i<goalTable.length;i++) {
            if (type==goalTable[i][0]&&color==goalTable[i][2]&&effectSprites[i]==null) {
                if (type==1&&length<goalTable[i][3]) continue;
                effectSprites[i]=new ImageSprite(GameView.loadSprite(GameView.explosionId));
                effectSprites[i].setPosition(goalIcons[i].getPosX()+goalIcons[i].getWidth()/2-effectSprites[i].getWidth()/2,goalIcons[i].getPosY()+goalIcons[i].getHeight()/2-effectSprites[i].getHeight()/2);
                GameView.stage.addWidget(effectSprites[i]);
            }
        }
    }

    /**
     * Reports whether one swap can complete a run of three using the pair that starts at (x,y).
     * For a horizontal pair (x,y),(x+1,y) it checks the six cells one swap away from the pair's
     * ends: two left, diagonally left above and below, three right, and diagonally right above and
     * below. The vertical branch mirrors this for (x,y),(x,y+1) and is tried only when there is no
     * horizontal pair. Only patterns built on two adjacent equal tiles are recognised.
     */
    private boolean hasPlayableMove(int x, int y) {
        boolean hasHorizontalNeighbor;
        hasHorizontalNeighbor=x<=6&&tiles[x][y].sameKind(tiles[x+1][y]);
        if (hasHorizontalNeighbor) {
            // Example: equal tiles at columns 2 and 3 and one more at column 0; swapping columns 0
            // and 1 lines up columns 1 to 3.
            if (x-2>=0&&tiles[x][y].sameKind(tiles[x-2][y])&&tiles[x+1][y].sameKind(tiles[x-2][y])) return true;
            if (x-1>=0&&y-1>=0&&tiles[x][y].sameKind(tiles[x-1][y-1])&&tiles[x+1][y].sameKind(tiles[x-1][y-1])) return true;
            if (x-1>=0&&y+1<=7&&tiles[x][y].sameKind(tiles[x-1][y+1])&&tiles[x+1][y].sameKind(tiles[x-1][y+1])) return true;
            if (x+3<=7&&tiles[x][y].sameKind(tiles[x+3][y])&&tiles[x+1][y].sameKind(tiles[x+3][y])) return true;
            if (x+2<=7&&y-1>=0&&tiles[x][y].sameKind(tiles[x+2][y-1])&&tiles[x+1][y].sameKind(tiles[x+2][y-1])) return true;
            if (x+2<=7&&y+1<=7&&tiles[x][y].sameKind(tiles[x+2][y+1])&&tiles[x+1][y].sameKind(tiles[x+2][y+1])) return true;
        } else {
            if (y<=6&&tiles[x][y].sameKind(tiles[x][y+1])) {
                if (y-2>=0&&tiles[x][y].sameKind(tiles[x][y-2])&&tiles[x][y+1].sameKind(tiles[x][y-2])) return true;
                if (y-1>=0&&x-1>=0&&tiles[x][y].sameKind(tiles[x-1][y-1])&&tiles[x][y+1].sameKind(tiles[x-1][y-1])) return true;
                if (y-1>=0&&x+1<=7&&tiles[x][y].sameKind(tiles[x+1][y-1])&&tiles[x][y+1].sameKind(tiles[x+1][y-1])) return true;
                if (y+3<=7&&tiles[x][y].sameKind(tiles[x][y+3])&&tiles[x][y+1].sameKind(tiles[x][y+3])) return true;
                if (y+2<=7&&x-1>=0&&tiles[x][y].sameKind(tiles[x-1][y+2])&&tiles[x][y+1].sameKind(tiles[x-1][y+2])) return true;
                if (y+2<=7&&x+1<=7&&tiles[x][y].sameKind(tiles[x+1][y+2])&&tiles[x][y+1].sameKind(tiles[x+1][y+2])) return true;
            }
        }
        return false;
    }

    /**
     * True when (x,y) is the middle of three same-kind tiles in its row, with every pair of the
     * three compared. x must be 1 to 6 and y 0 to 7; otherwise it returns false, so edge tiles
     * never count as a middle.
     */
    private boolean canMatchHorizontal(int x, int y) {
        int previousX=x-1;
        int nextX=x+1;
        if (previousX<0||nextX>7) return false;
        if (y<0||y>7) return false;
        return tiles[x][y].sameKind(tiles[previousX][y])&&tiles[x][y].sameKind(tiles[nextX][y])&&tiles[previousX][y].sameKind(tiles[nextX][y]);
    }

    /**
     * The column counterpart of canMatchHorizontal(): (x,y) must be the middle of three same-kind
     * tiles, with y 1 to 6.
     */
    private boolean canMatchVertical(int x, int y) {
        int previousY=y-1;
        int nextY=y+1;
        if (previousY<0||nextY>7) return false;
        if (x<0||x>7) return false;
        return tiles[x][y].sameKind(tiles[x][previousY])&&tiles[x][y].sameKind(tiles[x][nextY])&&tiles[x][previousY].sameKind(tiles[x][nextY]);
    }

    /**
     * Moves the cursor and its tile marker: the old tile goes to state 0 and the new one to state
     * 1. Offsets are clamped to the board, so moving left from column 0 leaves the cursor in place
     * but still re-marks it. moveCursor(0,0) just marks the current tile.
     */
    private void moveCursor(int horizontalOffset, int verticalOffset) {
        tiles[cursorCol][cursorRow].setState((byte) 0);
        cursorCol=(byte) (cursorCol+horizontalOffset);
        if (cursorCol<0) cursorCol=0;
		else if (cursorCol>7) cursorCol=7;
        cursorRow=(byte) (cursorRow+verticalOffset);
        if (cursorRow<0) cursorRow=0;
		else if (cursorRow>7) cursorRow=7;
        tiles[cursorCol][cursorRow].setState((byte) 1);
        updateCursorSprites();
    }

    /**
     * Swaps the cursor tile with its neighbour in the given direction, in tiles[][] and on screen
     * through animateTo(), then enters state 2 so update() tests the result once Tile.moving is 0.
     * Target pixels come from grid positions, not from where the tiles currently stand.
     */
    private void swapTiles(int horizontalOffset, int verticalOffset) {
        targetCol=(byte) (cursorCol+horizontalOffset);
        targetRow=(byte) (cursorRow+verticalOffset);
        Tile tile,target;
        int posX=this.posX+cursorCol*tileSize;
        int posY=this.posY+cursorRow*tileSize;
        int targetXPos=this.posX+targetCol*tileSize;
        int targetYPos=this.posY+targetRow*tileSize;

        // An off-board neighbour returns before any tile is touched and leaves state 1. targetCol
        // and targetRow keep the out-of-range value, but they are read only in state 2.
        if (targetCol<0||targetCol>7||targetRow<0||targetRow>7) return;

        tile=tiles[cursorCol][cursorRow];
        target=tiles[targetCol][targetRow];
        tile.setState((byte) 2);
        tile.animateTo(targetXPos,targetYPos);
        target.setState((byte) 2);
        target.animateTo(posX,posY);
        // The array is swapped at once, so resolveMatches() sees the new layout even though the
        // animation only ends later.
        tiles[cursorCol][cursorRow]=target;
        tiles[targetCol][targetRow]=tile;
        gameState=2;
        updateCursorSprites();
    }

    /**
     * Builds the goals panel shown in state 7. Height is three cell heights per goal plus the
     * title; width is the larger of the title width and 6.5 cell widths. It is centred on
     * GameView's centre before layoutGoals() and updateGoalCounters() fill it in. onSelect() case
     * 7 removes and releases the three panel widgets it adds.
     */
    private void buildPanel() {

        panelTitle=new TextLabel(SpriteHolder.getText(56));
        int itemHeight=goalCells[0][0].getHeight()*3;
        int width=goalCells[0][0].getWidth()*3+goalCells[0][0].getWidth()*4-goalCells[0][0].getWidth()/2;
        width=Math.max(panelTitle.getWidth(),width);
        int height=itemHeight*goalTable.length+panelTitle.getHeight();
        int posX=GameView.centerX-width/2;
        int posY=GameView.centerY-height/2;

        panel=new FramePanel(false);
        panelIcon=new ImageSprite(GameView.loadSprite(GameView.hudBgTileId));
        panel.setWidth(width);
        panel.setHeight(height);
        panel.setPosition(posX,posY);
        panelIcon.setWidth(panel.getWidth());
        panelIcon.setHeight(panel.getHeight());
        panelIcon.setPosition(panel.getPosX(),panel.getPosY());

        GameView.stage.addWidget(panel);
        GameView.stage.addWidget(panelIcon);
        GameView.stage.addWidget(panelTitle);
        panelTitle.setPosition(panel.getCenterX()-panelTitle.getWidth()/2,panel.getPosY());

        for (int i=0;i<goalTable.length;i++) {
            GameView.stage.addWidget(goalIcons[i]);
            GameView.stage.addWidget(goalCells[i][0]);
            GameView.stage.addWidget(goalCells[i][1]);
            GameView.stage.addWidget(goalCells[i][2]);
            GameView.stage.addWidget(goalCells[i][3]);
        }
        layoutGoals();
        updateGoalCounters();
    }

    /**
     * Shows the highlight only in state 0 and the arrows only in state 1, hiding each arrow that
     * would point off the board. Positions are updated even while hidden, so they are right when
     * the state changes. rightArrow reuses leftArrow's y and downArrow reuses upArrow's x, so left
     * and up must be placed first.
     */
    private void updateCursorSprites() {
        int posX=this.posX+cursorCol*tileSize;
        int posY=this.posY+cursorRow*tileSize;
        int center=tileSize/2;
        highlight.setVisible(gameState==0);
        highlight.setPosition(posX,posY);
        leftArrow.setVisible(gameState==1&&cursorCol>0);
        rightArrow.setVisible(gameState==1&&cursorCol<7);
        upArrow.setVisible(gameState==1&&cursorRow>0);
        downArrow.setVisible(gameState==1&&cursorRow<7);
        leftArrow.setPosition(posX-leftArrow.getWidth(),posY+center-leftArrow.getHeight()/2);
        rightArrow.setPosition(tileSize+posX,leftArrow.getPosY());
        upArrow.setPosition(posX+center-upArrow.getWidth()/2,posY-upArrow.getHeight());
        downArrow.setPosition(upArrow.getPosX(),posY+tileSize);
    }

    /**
     * Scans every cell once, row by row, and marks each tile lying in a run of three or more with
     * state 3 (exactly three) or 4 (longer). It adds rewards and run counts, plays a sound,
     * updates levelCleared and the counters, and returns whether anything was marked. Each cell
     * measures the full row and column runs through itself, so a run is seen once from each of its
     * tiles.
     */
    private boolean resolveMatches() {
        boolean hasMatches=false;
        boolean foundBig=false,foundSmall=false;

        hasBigMatch=false;
        for (int y=0;y<8;y++) {
            for (int x=0;x<8;x++) {
                if (!tiles[x][y].isWild()) {
                    // scoreHorizontal stays true only while no other tile of the row run reports
                    // isScorable(). It gates both the tileCounts increment and the count-goal
                    // effect for this run.
                    boolean scoreHorizontal=true;
                    int firstX=x;
                    int hCount=0;
                    for (int i=x-1;i>=0&&tiles[i][y].sameKind(tiles[x][y]);i--) {
                        if (tiles[i][y].isWild()) hRun[hCount++]=tiles[i][y];
                        if (tiles[i][y].isScorable()) scoreHorizontal=false;
                        firstX=i;
                    }
                    int lastX=x;
                    for (int i=x+1;i<=7&&tiles[i][y].sameKind(tiles[x][y]);i++) {
                        if (tiles[i][y].isWild()) hRun[hCount++]=tiles[i][y];
                        if (tiles[i][y].isScorable()) scoreHorizontal=false;
                        lastX=i;
                    }
                    int firstY=y;
                    boolean scoreVertical=true;
                    int vCount=0;
                    for (int i=y-1;i>=0&&tiles[x][i].sameKind(tiles[x][y]);i--) {
                        if (tiles[x][i].isWild()) vRun[vCount++]=tiles[x][i];
                        if (tiles[x][i].isScorable()) scoreVertical=false;
                        firstY=i;
                    }
                    int lastY=y;
                    for (int i=y+1;i<=7&&tiles[x][i].sameKind(tiles[x][y]);i++) {
                        if (tiles[x][i].isWild()) vRun[vCount++]=tiles[x][i];
                        if (tiles[x][i].isScorable()) scoreVertical=false;
                        lastY=i;
                    }
                    // Lengths include this tile. Example: this tile at column 3 with equal tiles
                    // at 1, 2 and 4 gives firstX 1, lastX 4 and hLength 4.
                    int hLength=lastX-firstX+1;
                    int vLength=lastY-firstY+1;
                    if (hLength>=4||vLength>=4) {
                        hasBigMatch=true;
                    }
                    // Example: hLength 2 and vLength 3 give state 3; hLength 5 gives state 4; 2
                    // and 2 leave the tile unchanged.
                    if (hLength<=3&&vLength<=3) {
                        if (hLength==3||vLength==3) {
                            tiles[x][y].setState((byte) 3);
                            hasMatches=true;
                            foundSmall=true;
                        }
                    } else {
                        tiles[x][y].setState((byte) 4);
                        hasMatches=true;
                        foundBig=true;
                    }

                    // Checked after the state above has been set.
                    if (tiles[x][y].isScorable()) {
                        if (scoreHorizontal) {
                            // Indices 0 to length-3 are each raised by one. Example: a run of five
                            // increments indices 2, 1 and 0, so it counts as a run of at least
                            // three, four and five.
                            for (int i=hLength-3;i>=0;i--) tileCounts[tiles[x][y].kind][i]++;
                            spawnMatchEffects((byte) 1,tiles[x][y].kind,(byte) hLength);
                        }
                        if (scoreVertical) {
                            for (int i=vLength-3;i>=0;i--) tileCounts[tiles[x][y].kind][i]++;
                            spawnMatchEffects((byte) 1,tiles[x][y].kind,(byte) vLength);
                        }
                        // The reward starts at 1 and passes through chain() of each wild tile in
                        // both runs; with no wild tiles it stays 1, so three plain tiles add 3 in
                        // total to their colour.
                        int rewardMultiplier=1;
                        for (int i=0;i<hCount;i++) rewardMultiplier=hRun[i].chain(rewardMultiplier);
                        for (int i=0;i<vCount;i++) rewardMultiplier=vRun[i].chain(rewardMultiplier);
                        tileScores[tiles[x][y].kind]=(short) (rewardMultiplier+tileScores[tiles[x][y].kind]);
                        spawnMatchEffects((byte) 0,tiles[x][y].kind,(byte) 0);
                    }
                } else {
                    // a wild tile is tried as every colour in turn
                    Tile tile=tiles[x][y];
                    byte currentKind=tile.kind;
                    // baseReward is taken once, before any colour is tried. hNormal and vNormal
                    // count the non-wild tiles in a run, and a run needs at least one of them and
                    // three tiles to score for that colour. This branch never touches tileCounts,
                    // spawns effects or sets foundSmall and foundBig.
                    int baseReward=tile.chain(1);
                    for (int kind=0;kind<6;kind++) {
                        tile.kind=(byte) kind;
                        int hCount=0;
                        int hNormal=0;
                        int firstX=x;
                        for (int i=x-1;i>=0&&tiles[i][y].sameKind(tile);i--) {
                            if (tiles[i][y].isWild()) hRun[hCount++]=tiles[i][y];
							else hNormal++;
                            firstX=i;
                        }
                        int lastX=x;
                        for (int i=x+1;i<=7&&tiles[i][y].sameKind(tile);i++) {
                            if (tiles[i][y].isWild()) hRun[hCount++]=tiles[i][y];
							else hNormal++;
                            lastX=i;
                        }
                        int firstY=y;
                        int vNormal=0;
                        int vCount=0;
                        for (int i=y-1;i>=0&&tiles[x][i].sameKind(tile);i--) {
                            if (tiles[x][i].isWild()) vRun[vCount++]=tiles[x][i];
							else vNormal++;
                            firstY=i;
                        }
                        int lastY=y;
                        for (int i=y+1;i<=7&&tiles[x][i].sameKind(tile);i++) {
                            if (tiles[x][i].isWild()) vRun[vCount++]=tiles[x][i];
							else vNormal++;
                            lastY=i;
                        }
                        int hLength=lastX-firstX+1;
                        int vLength=lastY-firstY+1;
                        if (hLength<=3&&vLength<=3) {
                            if (hLength==3||vLength==3) {
                                tile.setState((byte) 3);
                                hasMatches=true;
                            }
                        } else {
                            tile.setState((byte) 4);
                            hasMatches=true;
                        }
                        if (hNormal!=0&&hLength>=3) {
                            int rewardHorizontal=baseReward;
                            for (int i=0;i<hCount;i++) rewardHorizontal=hRun[i].chain(rewardHorizontal);
                            tileScores[tile.kind]=(short) (rewardHorizontal+tileScores[tile.kind]);
                        }
                        if (vNormal!=0&&vLength>=3) {
                            int rewardVertical=baseReward;
                            for (int i=0;i<vCount;i++) rewardVertical=vRun[i].chain(rewardVertical);
                            tileScores[tile.kind]=(short) (rewardVertical+tileScores[tile.kind]);
                        }
                    }
                    // Restores the tile's kind so later cells see the board unchanged.
                    tile.kind=currentKind;
                }
            }
        }

        // Sound 2 plays when any run longer than three was seen, otherwise sound 1. Runs marked
        // only through wild tiles play nothing.
        if (foundSmall||foundBig) {
            GameView.sound.playSound(foundBig?2:1,false);
            if (foundBig) alertLevel=3;
			else if (alertLevel<2) alertLevel=2;
            alertTick=0;
        }
        // A goal is met when its total reaches the target. Example: a score target of 18 is met as
        // soon as tileScores for its colour reaches 18, even mid-cascade.
        int count=0;
        for (int i=0;i<goalTable.length;i++) {
            if (goalTable[i][0]==0&&tileScores[goalTable[i][2]]>=goalTable[i][1]) count++;
			else if (goalTable[i][0]==1&&tileCounts[goalTable[i][2]][goalTable[i][3]-3]>=goalTable[i][1]) count++;
        }
        if (count==goalTable.length) levelCleared=true;
        updateGoalCounters();
        return hasMatches;
    }

    /**
     * Puts the board on the stage: board background and frame, HUD sprites, 64 tiles with random
     * kinds 0 to 5, the cursor highlight and arrows. It then opens the intro text or the goals
     * panel. Tiles are placed at absolute positions from this.posX and this.posY as they stand
     * now; layout() later shifts them by however far the board moves.
     */
    @Override
    final void attach() {

        GameView.stage.replaceWidget(this,background);
        titleSprite=new ImageSprite(GameView.loadSprite(GameView.boardBgTileId));
        GameView.stage.addWidget(titleSprite);
        framePanel=new FramePanel(false);
        GameView.stage.replaceWidget(this,framePanel);
        headerBar=new ImageSprite(GameView.loadSprite(GameView.hudBgTileId));
        GameView.stage.addWidget(headerBar);
        GameView.stage.addWidget(levelIcon);
        GameView.stage.addWidget(goalIcon);
        GameView.stage.addWidget(timerBar);
        ImageSheet orbSheet=GameView.loadSprite(GameView.orbsId);
        this.tiles=new Tile[8][8];
        for (int x=0;x<8;x++) {
            for (int y=0;y<8;y++) {
                Tile tile=new Tile(orbSheet,GameView.randomInt(6));
                tile.setPosition(posX+tileSize*x,posY+tileSize*y);
                tile.setParent(this);
                this.tiles[x][y]=tile;
                GameView.stage.addWidget(tile);
            }
        }
        // recolour tiles until the board starts without ready-made matches
        for (int x=0;x<8;x++) {
            for (int y=0;y<8;y++) {
                while (canMatchHorizontal(x,y)||canMatchVertical(x,y)) {
                    this.tiles[x][y].kind++;
                    if (this.tiles[x][y].kind==6) this.tiles[x][y].kind=0;
                }
            }
        }
        // The search stops at the first cell that has a move.
        boolean playable=false;
        for (int x=0;x<8;x++) {
            for (int y=0;y<8;y++) {
                if (hasPlayableMove(x,y)) {
                    playable=true;
                    break;
                }
            }
            if (playable) break;
        }
        // Forces a move in row 0. Tiles 0 and 1 take the kind of tile 3, and tile 2 is recoloured
        // until it no longer completes a run with them, so swapping tiles 2 and 3 lines up columns
        // 0 to 2. Tiles 0 to 2 of row 1 are then recoloured so none of them sits in the middle of
        // a run.
        if (!playable) {
            int i;
            tiles[0][0].kind=tiles[3][0].kind;
            tiles[1][0].kind=tiles[3][0].kind;
            while (canMatchHorizontal(2,0)) {
                tiles[2][0].kind++;
                if (tiles[2][0].kind==6) tiles[2][0].kind=0;
            }
            for (i=0;i<3;i++) while (canMatchHorizontal(i,1)||canMatchVertical(i,1))
            {
                tiles[i][1].kind++;
                if (tiles[i][1].kind==6) tiles[i][1].kind=0;
            }
        }

        // One tile in size; update() changes its stroke colour each frame in state 0.
        highlight=new ColoredPanel(posX,posY,tileSize,tileSize,0xffffffff,0xffffff);
        GameView.stage.addWidget(highlight);

        ImageSheet arrowSet=GameView.loadSprite(GameView.cursorArrowsId);
        leftArrow=new ImageSprite(arrowSet,0,0);
        rightArrow=new ImageSprite(arrowSet,0,3);
        upArrow=new ImageSprite(arrowSet,0,5);
        downArrow=new ImageSprite(arrowSet,0,6);
        GameView.stage.addWidget(leftArrow);
        GameView.stage.addWidget(rightArrow);
        GameView.stage.addWidget(upArrow);
        GameView.stage.addWidget(downArrow);
        leftArrow.setVisible(false);
        rightArrow.setVisible(false);
        upArrow.setVisible(false);
        downArrow.setVisible(false);

        // Static counters that update() waits on in states 2 to 5; they are zeroed before the
        // first move.
        Tile.moving=0;
        Tile.falling=0;

        // With GameView.showPuzzleHint the intro text comes first (state 6). Otherwise the goals
        // panel is shown at once (state 7).
        if (GameView.showPuzzleHint) {
            dialog=new PagedTextList(SpriteHolder.getText(62),1,35);
            GameView.stage.addWidget(dialog);
            GameView.stage.leftTarget=dialog;
            GameView.stage.rightTarget=dialog;
            gameState=6;
        } else {
            buildPanel();
            gameState=7;
        }

        GameView.stage.addWidget(pauseMenu);
        GameView.stage.addWidget(backButton);
        // select and the left softkey reach onSelect() here, which dismisses the intro text or the
        // goals panel.
        GameView.stage.selectTarget=this;
        GameView.stage.leftSoftkeyTarget=this;
    }

    /**
     * Rearranges the HUD for the current orientation. Orientation 0 puts the header across the
     * top; otherwise it becomes a full-height column on the left. The board is pushed clear of the
     * header, and the tiles are shifted by the same amount. The goals panel, pause menu and
     * softkey buttons are then repositioned.
     */
    @Override
    final void layout() {
        background.setWidth(GameView.screenWidth);
        background.setHeight(GameView.screenHeight);

        // Tiles sit at absolute positions, so the old origin is kept to shift them by the board's
        // movement below.
        int previousX=this.posX,previousY=this.posY;

        if (GameView.orientation==0) {
            centerOnScreen();
            headerBar.setPosition(0,0);
            headerBar.setFrameOffset(0,true);
            headerBar.setWidth(GameView.screenWidth);
            // The header is tall enough for goalIcon plus one row of goal icons, plus 3 px.
            headerBar.setHeight(goalIcon.getHeight()+goalIcons[0].getHeight()+3);
            levelIcon.setPosition(2,headerBar.getHeight()/2-levelIcon.getHeight()/2);
            goalIcon.setPosition(levelIcon.getPosX()+levelIcon.getWidth()+2,headerBar.getPosY()+1);
            timerBar.setOrientation((byte) 0);
            timerBar.setPosition(goalIcon.getPosX()+goalIcon.getWidth()+2,goalIcon.getCenterY()-timerBar.getHeight()/2);
            // The 8 px are the four 2 px gaps: left of levelIcon, between the icons, before the
            // bar, and at the right edge.
            timerBar.setWidth(headerBar.getWidth()-goalIcon.getWidth()-levelIcon.getWidth()-8);
            // The board is moved down only when centring left it under the header, its gap and the
            // frame corner; it is never moved up.
            int y=headerBar.getPosY()+headerBar.getHeight()+2+framePanel.cornerTopLeft.getWidth();
            if (this.posY<y) this.posY=y;
        } else {
            centerOnScreen();
            headerBar.setPosition(0,0);
            headerBar.setFrameOffset(5,true);
            // The side header is one goal row wide (6.5 cell widths) plus 2 px.
            int itemWidth=goalCells[0][0].getWidth()*7-goalCells[0][0].getWidth()/2;
            headerBar.setWidth(itemWidth+2);
            headerBar.setHeight(GameView.screenHeight);
            levelIcon.setPosition(headerBar.getWidth()/2-levelIcon.getWidth()/2,2);
            // goalIcon goes below the space that layoutGoals() fills with three cell heights per
            // goal.
            goalIcon.setPosition(headerBar.getCenterX()-goalIcon.getWidth()/2,levelIcon.getPosY()+levelIcon.getHeight()+2+goalCells[0][0].getHeight()*3*goalTable.length+1);
            timerBar.setOrientation((byte) 1);
            timerBar.setPosition(goalIcon.getCenterX()-timerBar.getWidth()/2,goalIcon.getPosY()+goalIcon.getHeight()+1);
            // The bar takes the remaining height, leaving room for backButton and a 4 px margin.
            timerBar.setHeight(headerBar.getHeight()-timerBar.getPosY()-4-backButton.getHeight());
            int x=headerBar.getPosX()+headerBar.getWidth()+2+framePanel.cornerTopLeft.getWidth();
            if (this.posX<x) this.posX=x;
        }
        titleSprite.setWidth(width);
        titleSprite.setHeight(height);
        titleSprite.setPosition(this.posX,this.posY);
        framePanel.setWidth(width);
        framePanel.setHeight(height);
        framePanel.setPosition(this.posX,this.posY);

        previousX=this.posX-previousX;
        previousY=this.posY-previousY;

        // Example: centring puts the board at posY 20, but the header needs 50; the delta is 30
        // and every tile moves down 30 px.
        for (int x=0;x<8;x++) {
            for (int y=0;y<8;y++) {
                tiles[x][y].moveBy(previousX,previousY);
            }
        }
        // panel exists only between buildPanel() and onSelect() case 7.
        if (panel!=null) {
            panel.centerOnScreen();
            panelIcon.setPosition(panel.getPosX(),panel.getPosY());
            panelTitle.setPosition(panel.getCenterX()-panelTitle.getWidth()/2,panel.getPosY());
        }
        layoutGoals();

        // The pause menu is inset by two frame corners on each side and two arrow heights top and
        // bottom.
        pauseMenu.setPosition(pauseMenu.frame.cornerTopLeft.getWidth()*2,pauseMenu.upArrow.getHeight()*2);
        pauseMenu.setWidth(GameView.screenWidth-pauseMenu.frame.cornerTopLeft.getWidth()*4);
        pauseMenu.setHeight(GameView.screenHeight-pauseMenu.upArrow.getHeight()*4);
        pauseMenu.layoutItems();
        updateCursorSprites();
        backButton.setPosition(0,GameView.screenHeight-backButton.getHeight());
        nextButton.setPosition(GameView.screenWidth-nextButton.getWidth(),GameView.screenHeight-nextButton.getHeight());
    }

    /**
     * Commands 22 and 39 both hide the pause menu and show text 53. backButton is given the chosen
     * command, and nextButton gets a command 43 wrapping this screen and 44. Command 44 removes
     * that text and brings back the pause menu with its key routing, with the right softkey back
     * on this screen so onRightSoftkey() can close the menu.
     */
    @Override
    final void handleCommand(Command command) {
        switch (command.code) {
            case 22:
            case 39:
                pauseMenu.setVisible(false);
                dialog=new PagedTextList(SpriteHolder.getText(53),1,-1);
                GameView.stage.addWidget(dialog);
                GameView.stage.leftTarget=dialog;
                GameView.stage.rightTarget=dialog;
                backButton.setCommand(command);
                GameView.stage.leftSoftkeyTarget=backButton;
                nextButton.setCommand(new Command((short) 43,new Object[]{this,new Command((short) 44)}));
                GameView.stage.rightSoftkeyTarget=nextButton;
                GameView.stage.selectTarget=null;
                GameView.stage.upTarget=null;
                GameView.stage.downTarget=null;
                break;
            case 44:
                GameView.stage.removeWidget(dialog);
                dialog.release();
                dialog=null;
                pauseMenu.setVisible(true);
                backButton.setCommand(null);
                nextButton.setCommand(null);
                GameView.stage.selectTarget=pauseMenu;
                GameView.stage.leftSoftkeyTarget=pauseMenu;
                GameView.stage.upTarget=pauseMenu;
                GameView.stage.downTarget=pauseMenu;
                GameView.stage.leftTarget=null;
                GameView.stage.rightTarget=null;
                GameView.stage.rightSoftkeyTarget=this;
                break;
            default:
                break;
        }
    }

    /**
     * Runs once per frame unless paused. It animates levelIcon and alertLevel, then either plays
     * the win sparkles after the round or runs the clock, goal explosions and gameState machine.
     * When the clock runs out with nothing falling, or every goal is met, it ends the round.
     */
    @Override
    final void update() {
        int centerX,centerY;
        if (paused) return;

        // Example: a big match sets alertLevel 3; the icon climbs to frame 2 and stops there.
        // After 60 calls alertLevel is 2, after 120 it is 1 and the icon steps down to frame 1,
        // and so on.
        if (levelIcon.frameIndex<alertLevel&&levelIcon.frameIndex<2) levelIcon.setFrameIndex(levelIcon.frameIndex+1);
		else if (levelIcon.frameIndex>alertLevel&&levelIcon.frameIndex>0) levelIcon.setFrameIndex(levelIcon.frameIndex-1);
        if (alertLevel>0) {
            alertTick++;
            if (alertTick==60) {
                alertLevel--;
                alertTick=0;
            }
        }
        // roundOver becomes true when the round ends. From then on only the win sparkles are
        // animated.
        if (roundOver) {
            if (levelCleared) {
                for (int i=0;i<effectSprites.length;i++) {
                    if (effectSprites[i]!=null) {
                        // A visible sparkle advances one frame per update with a random offset. A
                        // hidden or finished one restarts at a random frame on a random dialog
                        // edge. All five start hidden, so the first update places every one.
                        if (effectSprites[i].hasNextFrame()&&effectSprites[i].isVisible()) {
                            effectSprites[i].setFrameAndOffset(effectSprites[i].frameIndex+1,GameView.randomInt(8));
                        } else {
                            effectSprites[i].setFrameAndOffset(GameView.randomInt(effectSprites[i].getFrameCount()),GameView.randomInt(8));
                            // Picks an edge: 0 is left of the dialog, 1 above it, 2 right of it,
                            // and any other value below it, each at a random point along that
                            // edge.
                            switch (GameView.randomInt(4)) {
                                case 0:
                                    centerX=dialog.getPosX()-effectSprites[i].getWidth();
                                    centerY=dialog.getPosY()+GameView.randomInt(dialog.getHeight())-effectSprites[i].getHeight()/2;
                                    break;
                                case 1:
                                    centerX=dialog.getPosX()+GameView.randomInt(dialog.getWidth())-effectSprites[i].getWidth()/2;
                                    centerY=dialog.getPosY()-effectSprites[i].getHeight();
                                    break;
                                case 2:
                                    centerX=dialog.getPosX()+dialog.getWidth();
                                    centerY=dialog.getPosY()+GameView.randomInt(dialog.getHeight())-effectSprites[i].getHeight()/2;
                                    break;
                                default:
                                    centerX=dialog.getPosX()+GameView.randomInt(dialog.getWidth())-effectSprites[i].getWidth()/2;
                                    centerY=dialog.getPosY()+dialog.getHeight();
                            }
                            effectSprites[i].setPosition(centerX,centerY);
                            if (!effectSprites[i].isVisible()) {
                                effectSprites[i].setVisible(true);
                            }
                        }
                    }
                }
            }
        } else {
            // Goal explosions step one frame per update and are removed and released after frame
            // 7.
            for (int i=0;i<goalTable.length;i++) {
                if (effectSprites[i]!=null) {
                    if (effectSprites[i].frameIndex<7)
                        effectSprites[i].setFrameIndex(effectSprites[i].frameIndex+1);
					else {
                        GameView.stage.removeWidget(effectSprites[i]);
                        effectSprites[i].release();
                        effectSprites[i]=null;
                    }
                }
            }
            // millisLeft is endMillis minus now, floored at 0.
            // The bar shows it divided by 1000. While paused, this method returns at once, and
            // resuming rebases endMillis on the stored remainder, so paused time is not charged.
            millisLeft=(int) (endMillis-System.currentTimeMillis());
            if (millisLeft<0) millisLeft=0;
            // && binds tighter than ||. Play continues while time remains and the level is not
            // cleared, or while any tile is still falling, so a cascade still scores after the
            // clock reaches zero. Otherwise the result branch below runs, and it runs once,
            // because it sets roundOver.
            if (millisLeft!=0&&!levelCleared||Tile.falling!=0) {
                // Whole seconds, clamped to the bar's range. Example: 89 999 ms left shows 89; the
                // bar is repositioned only when the second changes.
                int seconds=millisLeft/1000;
                if (seconds>timerBar.maxValue) seconds=timerBar.maxValue;
                else if (seconds<0) seconds=0;
                if (timerBar.value!=seconds) {
                    timerBar.value=seconds;
                    timerBar.positionHandle();
                }
                // Every case returns, so the result branch below is reached only through the outer
                // else.
                switch (gameState) {
                    case 0:
                        tintIndex++;
                        if (tintIndex==tileTints.length) tintIndex=0;
                        highlight.strokeColor=tileTints[tintIndex];
                        highlight.invalidate();
                        return;
                    case 1:
                        arrowFrame++;
                        if (arrowFrame==3) arrowFrame=0;
                        leftArrow.setFrameIndex(arrowFrame);
                        rightArrow.setFrameIndex(arrowFrame);
                        upArrow.setFrameIndex(arrowFrame);
                        downArrow.setFrameIndex(arrowFrame);
                        return;
                    case 2:
                        if (Tile.moving!=0) return;
                        // A match moves to state 4, where update() waits for Tile.falling before
                        // refilling.
                        if (resolveMatches()) {
                            gameState=4;
                            updateCursorSprites();
                            return;
                        } else {
                            // no match: swap the two tiles back
                            int posX=this.posX+cursorCol*tileSize;
                            int posY=this.posY+cursorRow*tileSize;
                            int targetXPos=this.posX+targetCol*tileSize;
                            int targetYPos=this.posY+targetRow*tileSize;
                            Tile tile=tiles[cursorCol][cursorRow];
                            Tile target=tiles[targetCol][targetRow];
                            tile.setState((byte) 2);
                            tile.animateTo(targetXPos,targetYPos);
                            target.setState((byte) 2);
                            target.animateTo(posX,posY);
                            tiles[cursorCol][cursorRow]=target;
                            tiles[targetCol][targetRow]=tile;
                            gameState=3;
                            updateCursorSprites();
                            // A failed swap also lowers alertLevel by one.
                            if (alertLevel>0) alertLevel--;
                        }
                        return;
                    // Once the swap-back has finished, cursor control returns and the cursor tile
                    // is marked again.
                    case 3:
                        if (Tile.moving!=0) return;
                        gameState=0;
                        tiles[cursorCol][cursorRow].setState((byte) 1);
                        updateCursorSprites();
                        return;
                    case 4:
                        if (Tile.falling!=0) return;
                        // drop the remaining tiles and refill each column from above
                        for (int x=0;x<8;x++) {
                            // Per column, from the bottom up, tiles not in state 5 are kept in
                            // order in hRun and cleared ones go to vRun. Kept tiles fill rows from
                            // 7 upward. Example: rows 5 and 6 cleared gives kept rows 7, 4, 3, 2,
                            // 1 and 0, which land in rows 7 to 2.
                            int removed=0;
                            int kept=0;
                            for (int y=7;y>=0;y--) {
                                if (tiles[x][y].state!=5) {
                                    hRun[kept++]=tiles[x][y];
                                } else {
                                    vRun[removed++]=tiles[x][y];
                                }
                            }
                            int row=7;
                            for (int n=0;n<kept;n++) {
                                tiles[x][row]=hRun[n];
                                hRun[n].setState((byte) 2);
                                hRun[n].animateTo(hRun[n].getPosX(),this.posY+tileSize*row);
                                row--;
                            }
                            // Cleared tiles are recoloured and stacked above the board, one tile
                            // higher each. Example: the first one starts one tile above the board
                            // and lands in row 1, the next starts two above and lands in row 0.
                            int spawnY=this.posY-tileSize;
                            for (int n=0;n<removed;n++) {
                                vRun[n].kind=(byte) GameView.randomInt(6);
                                tiles[x][row]=vRun[n];
                                vRun[n].setPosition(vRun[n].getPosX(),spawnY);
                                vRun[n].animateTo(vRun[n].getPosX(),this.posY+tileSize*row);
                                row--;
                                spawnY-=tileSize;
                            }
                        }
                        // After a run of four or more, one recycled tile becomes kind 6 or 7. The
                        // search starts at a random column and scans each column from the bottom,
                        // wrapping from column 7 to 0, until it finds a tile in state 5.
                        if (hasBigMatch) {
                            int column=GameView.randomInt(8);
                            while (hasBigMatch) {
                                for (int y=7;y>=0;y--) {
                                    if (tiles[column][y].state==5) {
                                        tiles[column][y].kind=GameView.randomInt(2)==0?(byte) 6:(byte) 7;
                                        hasBigMatch=false;
                                        break;
                                    }
                                }
                                column++;
                                if (column==8) {
                                    column=0;
                                }
                            }
                        }
                        // With no move left, the fallback below reworks recycled tiles, which are
                        // still off the top of the board, instead of tiles already in place.
                        boolean playable=false;
                        int i,j;
                        for (i=0;i<8;i++) {
                            for (j=0;j<8;j++) {
                                if (hasPlayableMove(i,j)) {
                                    playable=true;
                                    break;
                                }
                            }
                            if (playable) break;
                        }
                        if (!playable) {
                            // Looks for three recycled tiles side by side in row 0. At column 0,
                            // tiles 0 and 1 copy tile 3's kind; otherwise tiles i+1 and i+2 copy
                            // tile i-1's kind. The remaining one of the three gets a random kind.
                            // Example: i = 2 with tile 1 of kind k gives k, random, k, k, so
                            // swapping tiles 1 and 2 lines up 2 to 4.
                            for (i=0;i<6;i++) {
                                if (tiles[i][0].state==5&&tiles[i+1][0].state==5&&tiles[i+2][0].state==5) {
                                    if (i==0) {
                                        byte kind=tiles[i+3][0].kind;
                                        tiles[i][0].kind=kind;
                                        tiles[i+1][0].kind=kind;
                                        tiles[i+2][0].kind=(byte) GameView.randomInt(6);
                                    } else {
                                        byte kind=tiles[i-1][0].kind;
                                        tiles[i][0].kind=(byte) GameView.randomInt(6);
                                        tiles[i+1][0].kind=kind;
                                        tiles[i+2][0].kind=kind;
                                    }
                                    playable=true;
                                    break;
                                }
                            }
                            if (!playable) {
                                // Otherwise looks for a column whose top three rows are recycled.
                                // Rows 0 and 1 copy row 3's kind and row 2 is random, so swapping
                                // rows 2 and 3 lines up rows 0 to 2.
                                for (i=0;i<8;i++) {
                                    if (tiles[i][0].state==5&&tiles[i][1].state==5&&tiles[i][2].state==5) {
                                        byte kind=tiles[i][3].kind;
                                        tiles[i][0].kind=kind;
                                        tiles[i][1].kind=kind;
                                        tiles[i][2].kind=(byte) GameView.randomInt(6);
                                        break;
                                    }
                                }
                            }
                        }
                        // Recycled tiles still hold state 5 and are switched to 2 so they animate;
                        // kept tiles were set to 2 above.
                        for (i=0;i<8;i++) {
                            for (j=0;j<8;j++) {
                                if (tiles[i][j].state==5) {
                                    tiles[i][j].setState((byte) 2);
                                }
                            }
                        }
                        gameState=5;
                        updateCursorSprites();
                        return;
                    // When the refill has settled, new runs start another clear and refill,
                    // otherwise cursor control returns.
                    case 5:
                        if (Tile.moving==0) {
                            if (resolveMatches()) {
                                gameState=4;
                                updateCursorSprites();
                                return;
                            } else {
                                gameState=0;
                                tiles[cursorCol][cursorRow].setState((byte) 1);
                                updateCursorSprites();
                                return;
                            }
                        } else return;
                    default:
                        return;
                }
            } else {
                // Shows text 55 on a win or 54 otherwise. nextButton is replaced by backButton and
                // the left softkey goes to this screen, whose onSelect() case 8 leaves the round.
                // Goal explosions are cleared, and a win adds five hidden sparkles that the
                // roundOver branch above animates.
                roundOver=true;
                String text=levelCleared?SpriteHolder.getText(55):SpriteHolder.getText(54);
                dialog=new PagedTextList(text,1,-1);
                GameView.stage.addWidget(dialog);
                GameView.stage.removeWidget(nextButton);
                GameView.stage.addWidget(backButton);
                GameView.stage.leftSoftkeyTarget=this;
                GameView.stage.rightSoftkeyTarget=null;

                for (int i=0;i<effectSprites.length;i++) {
                    if (effectSprites[i]!=null) {
                        GameView.stage.removeWidget(effectSprites[i]);
                        effectSprites[i].release();
                        effectSprites[i]=null;
                    }
                }
                if (levelCleared) {
                    effectSprites=new ImageSprite[5];
                    for (int i=0;i<effectSprites.length;i++) {
                        effectSprites[i]=new ImageSprite(GameView.loadSprite(GameView.explosionId));
                        effectSprites[i].setPosition(dialog.getPosX()+GameView.randomInt(dialog.getWidth())-effectSprites[i].getWidth()/2,dialog.getPosY()+GameView.randomInt(dialog.getHeight())-effectSprites[i].getHeight()/2);
                        effectSprites[i].setFrameAndOffset(GameView.randomInt(effectSprites[i].getFrameCount()),GameView.randomInt(8));
                        effectSprites[i].setVisible(false);
                        GameView.stage.addWidget(effectSprites[i]);
                    }
                }

                // The win keeps levelIcon at its top frame; a loss lets it fall back to 0.
                alertLevel=(byte) (levelCleared?3:0);
                gameState=8;
            }
        }
    }

    /**
     * Maps a tap to a board cell by dividing the offset from the board origin by tileSize.
     * Example: tileSize 30 and a tap 95 px right and 40 px below the origin gives column 3, row 1.
     * It returns true whenever not paused, even for taps off the board.
     */
    @Override
    final boolean onClick(int posX,int posY) {
        if (paused) return false;

        int x=(posX-this.posX)/tileSize;
        int y=(posY-this.posY)/tileSize;
        if (x>=0&&x<=7&&y>=0&&y<=7) {
            switch (gameState) {
                case 0:
                    // A tap in state 0 moves the cursor to the tapped tile and picks it at once.
                    tiles[cursorCol][cursorRow].setState((byte) 0);
                    cursorCol=(byte) x;
                    cursorRow=(byte) y;
                    tiles[cursorCol][cursorRow].setState((byte) 1);
                    onSelect();
                    break;
                case 1:
                    // In state 1, tapping the picked tile drops the pick. A tap in the same row or
                    // column swaps one step toward it, however far away it is; other taps are
                    // ignored.
                    if (x==cursorCol&&y==cursorRow)
                        onSelect();
					else if (x>cursorCol&&y==cursorRow)
                        onRight();
					else if (x<cursorCol&&y==cursorRow)
                        onLeft();
					else if (x==cursorCol&&y<cursorRow)
                        onUp();
					else if (x==cursorCol&&y>cursorRow)
                        onDown();
            }
        }
        return true;
    }

    @Override
    final void release() {
        super.release();
    }

    /**
     * In states 0 and 1 select toggles the pick. States 6, 7 and 8 advance the intro, start play
     * or leave the round; other states ignore it.
     */
    @Override
    final void onSelect() {
        switch (gameState) {
            case 0:
                gameState=1;
                updateCursorSprites();
                break;
            case 1:
                gameState=0;
                updateCursorSprites();
                break;
            // Dismissing the intro text clears GameView.showPuzzleHint, so later attach() calls go
            // straight to the goals panel.
            case 6:
                GameView.stage.removeWidget(dialog);
                dialog.release();
                dialog=null;
                GameView.stage.leftTarget=null;
                GameView.stage.rightTarget=null;
                backButton.restart(0,0);
                GameView.showPuzzleHint=false;
                gameState=7;
                buildPanel();
                break;
            // Closing the goals panel starts play: the cursor is placed, paused is cleared,
            // and the clock is set to timeLimitSeconds in milliseconds.
            case 7:
                GameView.stage.removeWidget(panel);
                GameView.stage.removeWidget(panelIcon);
                GameView.stage.removeWidget(panelTitle);
                panel.release();
                panel=null;
                panelIcon.release();
                panelIcon=null;
                panelTitle.release();
                panelTitle=null;
                backButton.restart(0,0);
                GameView.stage.removeWidget(backButton);
                GameView.stage.addWidget(nextButton);
                GameView.stage.upTarget=this;
                GameView.stage.downTarget=this;
                GameView.stage.leftTarget=this;
                GameView.stage.rightTarget=this;
                GameView.stage.rightSoftkeyTarget=this;
                gameState=0;
                layoutGoals();
                moveCursor(0,0);
                paused=false;
                startMillis=System.currentTimeMillis();
                millisLeft=timeLimitSeconds*1000;
                endMillis=startMillis+millisLeft;
                break;
            // GameView.selectedTile.state is set to 2 only on a win.
            case 8:
                // A win posts command 38 after advanceProgress(); a loss posts 39, the code also
                // carried by the second pause-menu entry.
                if (levelCleared) {
                    GameView.selectedTile.state=2;
                    GameView.advanceProgress();
                    GameView.postMessage(new Command((short) 38));
                    break;
                }
                GameView.postMessage(new Command((short) 39));
                break;
        }
    }

    @Override
    final void onLeftSoftkey() {
        // The left softkey acts exactly like select.
        onSelect();
    }

    /**
     * Toggles the pause menu. Opening it sets paused, which halts update() and taps. Closing
     * it moves endMillis forward by the remaining milliseconds, so paused time is not counted.
     */
    @Override
    final void onRightSoftkey() {
        if (pauseMenu.isVisible()) {
            pauseMenu.setVisible(false);
            GameView.stage.removeWidget(backButton);
            GameView.stage.selectTarget=this;
            GameView.stage.leftSoftkeyTarget=this;
            GameView.stage.upTarget=this;
            GameView.stage.downTarget=this;
            GameView.stage.leftTarget=this;
            GameView.stage.rightTarget=this;
            paused=false;
            // millisLeft holds the value from the last update() before pausing, since update()
            // returns early while paused.
            endMillis=System.currentTimeMillis()+millisLeft;
        } else {
            // The menu is removed and added again so it is the most recently added widget each
            // time it opens.
            GameView.stage.removeWidget(pauseMenu);
            GameView.stage.addWidget(pauseMenu);
            pauseMenu.setVisible(true);
            GameView.stage.addWidget(backButton);
            GameView.stage.selectTarget=pauseMenu;
            GameView.stage.leftSoftkeyTarget=pauseMenu;
            GameView.stage.upTarget=pauseMenu;
            GameView.stage.downTarget=pauseMenu;
            GameView.stage.leftTarget=null;
            GameView.stage.rightTarget=null;
            paused=true;
        }
    }

    /**
     * In state 0 the arrow keys move the cursor one cell; in state 1 they swap toward that
     * direction; all other states ignore them. Up is row -1 because row 0 is at the top.
     */
    @Override
    final void onUp() {
        switch (gameState) {
            case 0:
                moveCursor(0,-1);
                break;
            case 1:
                swapTiles(0,-1);
                break;
        }
    }

    /**
     * Row +1, toward the bottom of the board.
     */
    @Override
    final void onDown() {
        switch (gameState) {
            case 0:
                moveCursor(0,1);
                break;
            case 1:
                swapTiles(0,1);
                break;
        }
    }

    /**
     * Column -1.
     */
    @Override
    final void onLeft() {
        switch (gameState) {
            case 0:
                moveCursor(-1,0);
                break;
            case 1:
                swapTiles(-1,0);
                break;
        }
    }

    /**
     * Column +1.
     */
    @Override
    final void onRight() {
        switch (gameState) {
            case 0:
                moveCursor(1,0);
                break;
            case 1:
                swapTiles(1,0);
                break;
        }
    }

    /**
     * Rebases the deadline on the stored remainder, so time spent suspended is not charged. It
     * runs unconditionally; if the pause menu is open, closing it rebases again.
     */
    @Override
    final void onResume() {
        endMillis=System.currentTimeMillis()+millisLeft;
    }
}
