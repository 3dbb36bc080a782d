/*
 * A Processing sketch for a small arcade game: a robot in the middle of the screen fires boots in
 * the direction of a mouse drag, while walls and hunters come at it. Processing calls setup once
 * and draw every frame; draw runs the current screen's step and render, and then applies any
 * pending screen switch. Screens are GameState objects kept in an array, and the methods
 * beginGame, showTitle and gameOver choose among them by index. Mouse press and release go through
 * one shared SlashDetector, which every screen reads. During play, objects live in
 * GameObjectCollection lists, and collisions between them are resolved by double dispatch on
 * GameObject.
 */
import ddf.minim.AudioSample;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;

public class spamboot extends PApplet {

    public void setup() {
        size(800, 600);
        frameRate(20);
        bigFont = loadFont("ArcadeClassic-200.vlw");
        smallFont = loadFont("ArcadeClassic-32.vlw");
        
        slashDetector = new SlashDetector();
        
        minim = new Minim(this);
        shot = minim.loadSample("shot.wav");
        boom = minim.loadSample("boom.wav");
        
        // The order here fixes the indices that beginGame (1), showTitle (0) and gameOver (2) use.
        states = new GameState[3];
        states[0] = new GameTitle();
        states[1] = new GamePlaying();
        states[2] = new GameOver();
        
        // The first screen's init is never called. Its init is empty, so nothing is lost.
        currState = states[0];
        nextState = -1;
        changeState = false;
    }

    public void draw() {
        currState.step();
        currState.render();
        
        // The switch comes after step and render, so the frame that asked for it is finished by
        // the old screen. The new screen's init then runs before its first step, which is how each
        // new game gets fresh objects.
        if(changeState) {
            currState = states[nextState];
            currState.init();
            nextState = -1;
            changeState = false;
        }
    }
    
    public void stop() {
        // The samples are closed before Minim is stopped, and the sketch's own stop runs last.
        shot.close();
        boom.close();
        minim.stop();
        super.stop();
    }
    
    public void mousePressed() {
        slashDetector.press(mouseX, mouseY);
    }
    
    public void mouseReleased() {
        slashDetector.release(mouseX, mouseY);
    }
    
    /**
     * Turns one press and release of the mouse into at most one "slash" event, with a start point
     * and an angle.
     */
    class SlashDetector {
        int sX, sY, eX, eY;
        boolean slash = false;
        public void press(int x, int y) {
            sX = x;
            sY = y;
            // A new press clears any slash that has not been read yet, so a press on its own never
            // fires.
            slash = false;
        }
        public void release(int x, int y) {
            eX = x;
            eY = y;
            // The drag must be longer than 50 pixels to count, so a plain click is ignored.
            if( dist(sX, sY, eX, eY) > 50) {
                slash = true;
            }
        }
        /**
         * Reads the flag and clears it in one call. Each drag is therefore acted on by only one
         * step, even if the screen changes right after it.
         */
        public boolean getSlash() {
            boolean ret = slash;
            slash = false;
            return ret;
        }
        public int getStartX() { return sX; }
        public int getStartY() { return sY; }
        /**
         * Screen y grows downward, so a drag from (100,100) to (100,200) gives atan2(100, 0) =
         * HALF_PI, which points straight down the screen.
         */
        public float getAngle() { return atan2(eY - sY, eX - sX); } 
    }
    
    SlashDetector slashDetector;

    //Simulate multiple screens by implementing different logic/render fn's
    
    //State transition variables
    boolean changeState;
    int nextState;
    /**
     * These only record a request; draw carries it out at the end of the frame. Calling one more
     * than once in a frame just sets the same values again.
     */
    public void beginGame() { nextState = 1; changeState = true; }
    public void showTitle() { nextState = 0; changeState = true; }
    public void gameOver() { nextState = 2; changeState = true; }
    
    interface GameState { void init(); void step(); void render(); }
    GameState currState;
    GameState[] states;
    
    //Fonts, sound
    PFont bigFont;
    PFont smallFont;
    Minim minim;
    AudioSample shot;
    AudioSample boom;
    
    //Title screen state
    
    class GameTitle implements GameState {
        public void init() { }
        public void step() { 
            // Reading the slash here also uses it up, so the drag that starts a game does not fire
            // a boot in the first frame of play.
            if(slashDetector.getSlash()) { beginGame(); }
        }
        public void render() {
            // pushStyle and popStyle keep the text alignment, fonts and fill from spilling into
            // other drawing.
            pushStyle();
            textAlign(LEFT, TOP);
            background(57,13,39);
            noStroke();
            fill(255,240,0);
            textFont(bigFont);
            text("SPAM", 10, 10);
            text("BOOT", 10, 120);
            text("BOT", 10, 230);
            fill(255,255,0);
            textFont(smallFont);
            text("CLICK AND DRAG TO SHOOT", 10, 450);
            text("CLICK AND DRAG TO START GAME", 10, 470);
            popStyle();
        }
    }

    //Playing state
    
    class GamePlaying implements GameState {
        Backdrop bg;
        Robot rob;
        GameObjectCollection boots;
        GameObjectCollection enemies;
        GameObjectCollection explosions;
        /**
         * Once true, the game stops spawning enemies and stops firing boots.
         */
        boolean finale;
        /**
         * Counts the frames of play. At the 20 frames per second asked for in setup, 600 frames is
         * about 30 seconds.
         */
        int timeCounter;
        int wallTimer;
        int hunterTimer;
        
        public void init() {
            bg = new Backdrop();
            rob = new Robot(width/2, 350);
            boots = new GameObjectCollection();
            enemies = new GameObjectCollection();
            explosions = new GameObjectCollection();
            finale = false;
            timeCounter = 0;
            wallTimer = 0;
            // Starting at 60 means no hunter can appear during the first 60 frames.
            hunterTimer = 60;
        }
        
        public void step() { 
            // getAngle is read twice, but nothing changes the end point in between, so the arm and
            // the boot share the same angle.
            if(slashDetector.getSlash() && !finale) {
                rob.setArmAngle(slashDetector.getAngle());
                boots.add(new Boot(width/2, 350, slashDetector.getAngle()));
                shot.trigger();
            }
            
            spawnWall();
            spawnHunter();
            
            timeCounter++;
            // Only one train is ever added, because finale is set in the same step.
            if(timeCounter > 600 && !finale) {
                enemies.add(new Train(790, 326, this));
                finale = true;
            }
            
            bg.step();
            rob.step();
            boots.stepAll();
            enemies.stepAll();
            
            explosions.stepAll();
            
            // Collisions are tested after every object has moved, so they use this frame's
            // positions. Boots are tested against enemies, and enemies against the robot. The
            // robot is not held in a collection, so the single-object overload is used for it.
            boots.collideAll(enemies);
            enemies.collideAll(rob);
        }
        
        /**
         * The draw order puts boots above the robot's body but below its arm, so they seem to
         * leave from the arm. Explosions are drawn last, on top of everything.
         */
        public void render() {
            background(0);
            bg.render();
            enemies.renderAll();
            rob.renderBody();
            boots.renderAll();
            rob.renderArm();
            explosions.renderAll();
            
            // 660 is 60 frames after the train appears, about 3 seconds at 20 fps.
            if(timeCounter > 660) {
                showFinaleText();
            }
        }
        
        public void spawnWall() {
            // The timer stays at 0 until a wall spawns. Each frame there is then a chance of about
            // 3% (random(1000) > 970), and after a spawn there is a 60-frame cooldown.
            if(wallTimer == 0) {
                if(!finale && random(1000) > 970) {
                    enemies.add(new Wall(790, 350, this));
                    wallTimer = 60;
                }
            } else { wallTimer--; }
        }
        
        public void spawnHunter() {
            if(hunterTimer == 0) {
                // The chance is about 10% a frame, and the cooldown after a spawn is 40 frames.
                if(!finale && random(1000) > 900) {
                    float startX, startY, heading;

                    //First, the starting location
                    float r = random(900);
                    if(r < 300) {
                        startX = random(10, 790);
                        startY = 0;
                    } else if(r < 600) {
                        startX = 790;
                        startY = random(10, 590);
                    } else {
                        startX = 10;
                        startY = random(10, 590);
                    }
                    
                    //Then, the heading should be toward the robot
                    heading = atan2(rob.py - startY, rob.px - startX);
                    
                    enemies.add(new Hunter(parseInt(startX), parseInt(startY), heading, this));
                    hunterTimer = 40;
                    
                }
            } else { hunterTimer--; }
        }
        
        public void showFinaleText() {
            pushStyle();
            textFont(smallFont);
            textAlign(CENTER, TOP);
            noStroke();
            fill(255);
            text("Congratulations", width/2, 50);
            popStyle();
        }
    }
    
    class GameOver implements GameState {
        public void init() { }
        public void step() {
            // As on the title screen, one slash both moves on and is used up.
            if(slashDetector.getSlash()) { showTitle(); }
        }
        
        public void render() {
            pushStyle();
            textAlign(LEFT, TOP);
            background(57,13,39);
            noStroke();
            fill(255,240,0);
            textFont(bigFont);
            text("GAME", 10, 10);
            text("OVER", 10, 120);
            fill(255,255,0);
            textFont(smallFont);
            text("CLICK AND DRAG TO RETURN TO TITLE", 10, 470);
            popStyle();
        }
        
    }
    
    /**
     * Draws two layers of bars whose heights come from noise, scrolling left at different speeds
     * for parallax, above a flat ground band.
     */
    class Backdrop {
        float baseA = 42;
        float baseB = 1004;
        
        float dxA = 0;
        float dxB = 0;
        
        int nslices;
        
        Backdrop() {
            // Bars are 10 px wide. One slice beyond the screen width (81 for an 800-px window)
            // keeps the right edge filled while the layer is shifted left.
            nslices = 1 + width/10;
        }
    
        public void step() {
            // Layer A moves 0.25 px a frame. When its offset passes 10 px (after 41 frames) it
            // goes back to 0 and the noise base moves on 0.05, the same step used between slices
            // in render. The bars move over by one slice, so the scroll carries on without a jump.
            dxA += 0.25;
            if(dxA > 10) {
                dxA = 0;
                baseA += 0.05;
            }
            
            // Layer B moves 1 px a frame and wraps after 11 frames. Its base step of 0.1 again
            // matches its step per slice.
            dxB += 1;
            if(dxB > 10) {
                dxB = 0;
                baseB += 0.1;
            }
        }
        
        public void render() {
            pushMatrix();
            pushStyle();
            noStroke();
            fill(57,13,39);
            int xA = 0;
            // The local copy hides the field, so render reads the noise position without changing
            // it.
            float baseA = this.baseA;
            translate(-dxA, 0);
            for(int i = 0; i < nslices; ++i) {
                // noise returns values in [0, 1), so far bars are 100 to 200 px tall. They are
                // drawn upward from y = 400.
                int barH = parseInt(noise(baseA)*100+100);
                rect(xA, 400-barH, 10, barH);
                baseA += 0.05;
                xA += 10;
            }
            
            // Undoes the -dxA shift and applies -dxB, so layer B is offset only by its own amount.
            translate(dxA - dxB, 0);
            fill(95,14,62);
            int xB = 0;
            float baseB = this.baseB;
            for(int i = 0; i < nslices; ++i) {
                int barH = parseInt(noise(baseB)*50+50);
                rect(xB, 400-barH, 10, barH);
                baseB += 0.1;
                xB += 10;
            }
            
            // Brings the offset back to zero, so the ground band at y = 400 does not scroll.
            translate(dxB, 0);
            fill(142,20,79);
            rect(0, 400, width, height);
            
            popStyle();
            popMatrix();
        }
    }
    
    class Robot extends GameObject {
        int px, py;
        int vx, vy;
        /**
         * r is the arm angle. rlx and llx are the two legs' x offsets, which swing in opposite
         * directions at speed lv.
         */
        float r, rlx, llx, lv;
        boolean bounce;
        /**
         * rr is the body's spin angle, used only once the robot has been kicked.
         */
        float rr;
        
        Robot(int x, int y) {
            px = x;
            py = y;
            
            r = 0;
            rlx = -10;
            llx = 10;
            lv = 2;
            bounce = false;
            rr = 0;
        }
        
        public void getKicked() {
            bounce = true;
            // Throws the robot up and to the left.
            vx = -12;
            vy = -20;
        }
    
        public void step() {
            rlx += lv;
            llx += -lv;
            // The right leg swings between -10 and 10, 2 px per frame, and turns back at each end.
            // The left leg mirrors it.
            if(rlx <= -10 || rlx >= 10) { lv = -lv; }
            
            if(bounce) {
                px += vx;
                py += vy;
                // Gravity of 1 px per frame per frame. Starting from vy = -20, the robot rises
                // 20+19+...+1 = 210 px over 20 frames and then falls.
                ++vy;
                rr += 0.1;
            }
        }
        
        //Drawn in two parts (renderBody/renderArm) so boots appear between body and arm
        public void render() { }
        
        public void renderBody() {
            pushMatrix();
            pushStyle();
            translate(px, py);
            rotate(rr);
            stroke(201, 201, 211);
            strokeWeight(2);
            pushMatrix();
            translate(llx, 40);
            fill(105, 105, 111);
            rect(-10, -5, 20, 30);
            popMatrix();
            pushMatrix();
            translate(rlx, 40);
            fill(118, 119, 129);
            rect(-10, -5, 20, 30);
            popMatrix();
            rect(-30, -20, 60, 60);
            rect(-15, -35, 30, 15);
            noStroke();
            fill(224, 0, 0);
            rect(-12, -41, 24, 5);
            stroke(201, 201, 211);
            fill(118, 119, 129);
            rect(-15, -50, 30, 10);
            popStyle();
            popMatrix();
        }
        
        public void renderArm() { 
            pushMatrix();
            pushStyle();
            translate(px,py);
            rotate(r);
            stroke(201, 201, 211);
            fill(118, 119, 129);
            strokeWeight(2);
            rect(-5, -12, 33, 24);
            ellipse(0, 0, 26, 26);
            popStyle();
            popMatrix();
        }
        
        public void setArmAngle(float f) { r = f; }
        
        /**
         * First half of the double dispatch. Here this has static type Robot, so o's Robot
         * overload is chosen.
         */
        public void testCollision(GameObject o) { o.testCollision(this); }
        
        /**
         * Reached when a Wall hands itself back to the robot. Any center within 40 px ends the
         * game.
         */
        public void testCollision(Wall w) {
            if(dist(w.px, w.py, px, py) < 40) { 
                gameOver();
            }
        }
        
        public void testCollision(Hunter h) {
            if(dist(h.px, h.py, px, py) < 40) { 
                gameOver();
            }
        }
    }
    
    /**
     * A thrown boot that flies in a straight line at 10 px per frame until it leaves the screen or
     * hits an enemy.
     */
    class Boot extends GameObject {
        float px, py;
        float v;
        float rot;
        
        Boot(int x, int y, float a) {
            px = x;
            py = y;
            v = 10;
            rot = a;
        }
        
        public void step() {
            px += v*cos(rot);
            py += v*sin(rot);
            // Leaving the screen marks the boot dead, and stepAll then removes it.
            dead = (px < 0 || px > width || py < 0 || py > height);
        }
        
        public void render() {
            pushMatrix();
            pushStyle();
            
            translate(px, py);
            // The shape is drawn with its leg along local +y. Rotating by rot - HALF_PI turns +y
            // toward the direction the boot is flying.
            rotate(rot - HALF_PI);
            
            stroke(121, 62, 38);
            fill(188, 120, 57);
            beginShape();
            vertex(-10, -10);
            vertex(10, -10);
            vertex(10, 20);
            vertex(30, 30);
            vertex(-10, 30);
            vertex(-10, -10);
            endShape();
            
            fill(77, 41, 7);
            beginShape();
            vertex(30, 30);
            vertex(30, 33);
            vertex(5, 33);
            vertex(0, 30);
            vertex(0, 33);
            vertex(-10, 33);
            vertex(-10, 30);
            vertex(30, 30);
            endShape();
            
            popStyle();
            popMatrix();
        }
        
        /**
         * Hands the boot back as a Boot, so Wall and Hunter can run their boot-hit code.
         */
        public void testCollision(GameObject o) { o.testCollision(this); }
    }
    
    class Train extends GameObject {
        float ang;
        int px, py;
        GamePlaying parent;
        
        Train(int x, int y, GamePlaying p) {
            px = x;
            py = y;
            ang = 0;
            parent = p;
        }
        
        public void step() {
            // The train moves 20 px a frame and its wheels turn -0.4 radians a frame. Keeping the
            // angle within one turn stops it from growing without limit.
            px -= 20;
            ang -= 0.4;
            if(ang < -TWO_PI) { ang += TWO_PI; }
        }
        
        public void render() {
            pushMatrix();
            pushStyle();
            stroke(0);
            fill(192);
            strokeWeight(3);
            translate(px, py);
            rect(-40, -50, 200, 100);
            rect(160, -80, 100, 130);
            triangle(-40, 20, -40, 90, -100, 90);
            pushMatrix();
            translate(0,50);
            rotate(ang);
            ellipse(0, 0, 80, 80);
            rect(-5, -40, 10, 80);
            popMatrix();
            pushMatrix();
            translate(100,50);
            rotate(ang+1);
            ellipse(0, 0, 80, 80);
            rect(-5, -40, 10, 80);
            popMatrix();
            pushMatrix();
            translate(200,40);
            rotate(ang+2);
            ellipse(0, 0, 100, 100);
            rect(-5, -50, 10, 100);
            popMatrix();
            popStyle();
            popMatrix();
        }
        
        public void testCollision(GameObject o) { o.testCollision(this); }
        public void testCollision(Robot r) {
            // Starting at x = 790 and moving 20 px before each test, the train reaches x <= 460
            // (width/2 + 60 for an 800-px window) on its 17th frame. The isDead check means the
            // robot is kicked only once.
            if(!r.isDead() && px <= width/2 + 60) {
                r.dead = true;
                // Marking the robot dead makes the enemies-versus-robot loop stop at once, so no
                // later enemy can also hit it in the same frame.
                parent.explosions.add(new Explosion(width/2, 350, 60, 20, 15));                
                r.getKicked();
            }
        }
    }
    
    class Wall extends GameObject {
        int px, py;
        int life;
        GamePlaying parent;
        
        Wall(int x, int y, GamePlaying p) {
            px = x;
            py = y;
            life = 3;
            parent = p;
        }
        
        public void step() {
            // Walls only move left, 2 px a frame, at a fixed height.
            px -= 2;
        }
        
        public void render() {
            pushMatrix();
            pushStyle();
            
            translate(px, py);
            strokeWeight(3);
            stroke(0, 64, 32);
            fill(0, 128, 64);
            rect(-20, -65, 40, 130);
            
            popStyle();
            popMatrix();
        }
        
        public void testCollision(GameObject o) { o.testCollision(this); }
        public void testCollision(Boot b) {
            // A hit needs the boot within 50 px horizontally and within 60 px above or below the
            // wall's center, a box roughly the size of the drawn 40x130 rectangle plus some
            // margin.
            if( abs(b.px - px) < 50 && b.py >= py - 60 && b.py <= py + 60) {
                b.dead = true;
                parent.explosions.add(new Explosion(parseInt(b.px), parseInt(b.py), 20, 3, 5));
                // It takes three hits to destroy a wall. Each hit gets a small explosion at the
                // boot, and the last one also gets a large explosion at the wall.
                --life;
                if(life <= 0) {
                    dead = true;
                    parent.explosions.add(new Explosion(px, py, 50, 10, 20));
                }
                boom.trigger();
            }
        }
    }
    
    class Hunter extends GameObject {
        int px, py;
        int v;
        float rot;
        int life;
        GamePlaying parent;
        
        Hunter(int x, int y, float r, GamePlaying p) {
            px = x;
            py = y;
            rot = r;
            v = 7;
            life = 2;
            parent = p;
        }
    
        public void step() {
            px += v*cos(rot);
            // px and py are ints, so each compound assignment cuts the float step back to an int.
            py += v*sin(rot);
            dead = (px < 0 || px > width || py < 0 || py > height);
        }
        
        public void render() {
            pushMatrix();
            pushStyle();
            
            translate(px, py);
            strokeWeight(2);
            stroke(0, 0, 192);
            fill(0, 0, 255);
            ellipse(0, 0, 50, 50);
            rect(-25, -15, 50, 5);
            rect(-25, 10, 50, 5);
            fill(224,224,224);
            ellipse(0, 0, 20, 20);
            
            popStyle();
            popMatrix();
        }
        
        public void testCollision(GameObject o) { o.testCollision(this); }
        public void testCollision(Boot b) {
            if(dist(b.px, b.py, px, py) < 40) {
                b.dead = true;
                parent.explosions.add(new Explosion(parseInt(b.px), parseInt(b.py), 20, 3, 5));
                --life;
                // A hunter is destroyed on its second hit. Its final explosion is smaller than a
                // wall's.
                if(life <= 0) {
                    dead = true;
                    parent.explosions.add(new Explosion(px, py, 30, 6, 20));
                }
                boom.trigger();
            }
        }
    }
    
    class Explosion extends GameObject {
        int px, py;
        int sz;
        int life;
        int num;
        
        Explosion(int x, int y, int s, int n, int l) {
            px = x;
            py = y;
            sz = s;
            num = n;
            life = l;
        }
        
        public void step() {
            --life;
            // An explosion shows for life frames and is then removed by stepAll.
            dead = life <= 0;
        }
        
        public void render() {        
            pushMatrix();
            pushStyle();
            
            noStroke();
            translate(px, py);
            // Blobs are placed again at random every frame, so the explosion flickers. Green is
            // set 20 below red to give orange-yellow.
            for(int i = 0; i < num; ++i) {
                float red = random(200, 250);
                fill(red, red - 20, 0);
                float d = random(40,70);
                ellipse(random(-sz,sz), random(-sz,sz), d, d);
            }
        
            popStyle();
            popMatrix();
        }
        
        /**
         * Explosions take no part in collisions. They are never passed to collideAll.
         */
        public void testCollision(GameObject o) { }
    }
    
    /**
     * Base type for everything moving in play. The specific overloads do nothing by default, so a
     * class overrides only the pairs it reacts to, and the abstract testCollision(GameObject)
     * starts the dispatch.
     */
    abstract class GameObject {
        boolean dead = false;
        
        public boolean isDead() { return dead; }
        
        public abstract void step();
        public abstract void render();
        
        public abstract void testCollision(GameObject o);
        public void testCollision(Robot r) {}
        public void testCollision(Wall w) {} 
        public void testCollision(Boot b) {}
        public void testCollision(Hunter h) {}
        public void testCollision(Train t) {}
    }
    
    class GameObjectCollection {
        /**
         * A raw list that holds only GameObject instances, which is why each read is cast.
         */
        ArrayList col;
        
        GameObjectCollection() {
            col = new ArrayList();
        }
        
        public void add(GameObject o) { col.add(o); }
        
        public void stepAll() {
            // Walking backwards lets remove(i) take out dead objects without skipping the element
            // that slides into the gap.
            for(int i = col.size() - 1; i >= 0; --i) {
                GameObject o = (GameObject)col.get(i);
                o.step();
                if(o.isDead()) { col.remove(i); }
            }
        }
        
        public void renderAll() {
            for(int i = 0; i < col.size(); ++i) {
                GameObject o = (GameObject)col.get(i);
                o.render();
            }
        }
        
        //Double dispatch: each pair is tested in both directions
        public void collideAll(GameObjectCollection c) {
            // For each object here, tests it against every object in c. c's own loop removes dead
            // objects from c, and this loop removes dead objects from this list.
            for(int j = col.size() - 1; j >= 0; --j) {
                GameObject o2 = (GameObject)col.get(j);
                c.collideAll(o2);
                if(o2.isDead()) { col.remove(j); }
            }
        }
        
        public void collideAll(GameObject o) {
            for(int i = col.size() - 1; i >= 0; --i) {
                GameObject o2 = (GameObject)col.get(i);
                // Both directions are called, so exactly one of them reaches a real handler. For
                // boot b and wall w: w.testCollision(b) ends in the empty
                // Boot.testCollision(Wall), while b.testCollision(w) ends in
                // Wall.testCollision(Boot), which does the hit.
                o2.testCollision(o);
                o.testCollision(o2);
                if(o2.isDead()) { col.remove(i); }
                // A boot that dies on its first hit never damages a second enemy.
                if(o.isDead()) { break; } //No more collisions for a dead object
            }
        }
    }
    
    static public void main(String args[]) {
        // Starts the sketch by its class name and sets the color around the window.
        PApplet.main(new String[] { "--bgcolor=#ECE9D8", "spamboot" });
    } 
}
