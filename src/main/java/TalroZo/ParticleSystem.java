/*
 * Animates up to 30 white particles drawn as short line trails, with all state held in static
 * arrays that every instance shares. One of initBalls, spawnBalls, respawnBalls or startBurst
 * first sets the active count and the spawn area, plus starting speeds in the two spawn calls, and
 * resets every slot through resetBall. Each frame, one move method advances positions in fixed
 * point with 8 fractional bits and draws a line from the previous pixel to the new one. It
 * respawns balls that leave the area or reach the centre. The started and busy flags stop repeated
 * spawnBalls and startBurst calls from restarting a running effect.
 */
package TalroZo;

// Particle systems to display those white balls flying around
class ParticleSystem 
{
  /**
   * Capacity of every array; the init methods clamp the requested count to it, so a request for 50
   * yields 30.
   */
  static final int ballAmount = 30;
  // Fixed-point coords (8 fractional bits)
  static int[] xFixed, yFixed;  
  // Dynamic coords
  static int[] xPos, yPos, prevXPos, prevYPos;
  // Speed of which the ball is moving (x and y components)
  static int[] xSpeed, ySpeed;
  // Center of the system - fixed-point
  static int centerX, centerY;
  /**
   * The centre in whole pixels, compared against pixel positions in resetBall and moveInward.
   */
  static int targetX, targetY;
  // Unused vars
  static int spareValue, spareCounter, ballCount, index, spareStep, spareLimit, spareOffset, spareDelta;
  // Area where the system can spawn
  static int areaLeft, areaTop, areaWidth, areaHeight;
  static int spareExtra;
  
  /**
   * Set by spawnBalls and cleared by the other init calls, so spawnBalls runs only once until one
   * of them is called.
   */
  static boolean started = false;
  /**
   * Set by startBurst and cleared by the other init calls, so a burst is not restarted while
   * running.
   */
  static boolean busy = false;

  // Constructor takes no argument
  ParticleSystem()
  {
    // The arrays are static, so each new instance replaces the ones every other user reads.
    xFixed = new int[ballAmount]; yFixed = new int[ballAmount]; // decimal part
    xPos = new int[ballAmount]; yPos = new int[ballAmount];     // screen coordinates
    prevXPos = new int[ballAmount]; prevYPos = new int[ballAmount];
    xSpeed = new int[ballAmount]; ySpeed = new int[ballAmount]; // Moving speed
    setCenter(0, 0);
  }

  static void setCenter(int x, int y) 
  { 
    targetX = x; targetY = y;
    // Shifting by 8 converts pixels to fixed point, so 40 becomes 10240.
    centerX = targetX << 8; centerY = targetY << 8; // Center is in fixed-point
  }

  void initBalls(int x, int y, int _ballCount)
  {
    started = false;
    busy = false;
    if (_ballCount > ballAmount) ballCount = ballAmount;
    else ballCount = _ballCount;
    areaTop = 0; areaLeft = 0;
    areaWidth = GameCanvas.screenWidth;
    areaHeight = GameCanvas.screenHeight;
    // resetBall runs before setCenter, so its centre check compares against the previous target.
    for (index = 0; index < ballAmount; index++) resetBall(index);
    setCenter(x, y);  
  }

  void spawnBalls(int _areaLeft, int _areaTop, int _areaWidth, int _areaHeight, int initSpeed, int _ballCount) 
  {
    if (started) return;
    started = true;
    busy = false;
    
    if (_ballCount > ballAmount) ballCount = ballAmount;
    else ballCount = _ballCount;
    areaLeft = _areaLeft; areaTop = _areaTop;
    areaWidth = _areaWidth; areaHeight = _areaHeight;
    
    // s keeps the sign of initSpeed; initSpeed must not be zero, since it is used as a modulus.
    int s =((initSpeed<0) ? -1 : 1);
    
    for (index = 0;index < ballAmount;index++) 
    {
      resetBall(index);
      // The remainder of a random int takes the dividend's sign, so Math.abs gives 0 to
      // |initSpeed|-1; with initSpeed -10 the speed is -9..0 plus -2, i.e. -11..-2 units per
      // frame.
      xSpeed[index] = (Math.abs(TalroZo_2.random.nextInt()%Math.abs(initSpeed)) * s) + initSpeed / 5;
      ySpeed[index] = 0;        
    }
  }

  void respawnBalls(int _areaLeft, int _areaTop, int _areaWidth, int _areaHeight, int initSpeed, int _ballCount) 
  {
    busy = false;
    started = false;
    if (_ballCount > ballAmount) ballCount = ballAmount;
    else ballCount = _ballCount;
    areaLeft = _areaLeft; areaTop = _areaTop;
    areaWidth = _areaWidth; areaHeight = _areaHeight;
    for (index = 0;index < ballAmount;index++) 
    {
      resetBall(index);
      xSpeed[index] = 0;
      // Same formula as spawnBalls but vertical; started is cleared so spawnBalls can run again.
      ySpeed[index] = ((Math.abs(TalroZo_2.random.nextInt()%Math.abs(initSpeed)) * ((initSpeed<0) ? -1 : 1))) + initSpeed / 5;       
    }
  }

  void startBurst(int x, int y, int _ballCount) 
  {
    if (busy) return;
    started = false;
    busy = true;
    if (_ballCount > ballAmount) ballCount = ballAmount;
    else ballCount = _ballCount;
    areaTop = 0; areaLeft = 0;
    areaWidth = GameCanvas.screenWidth;
    // The burst is confined to the top 70 pixel rows.
    areaHeight = 70;
    for (index = 0; index < ballAmount; index++) resetBall(index);
    setCenter(x, y);  
  }

  void resetBall(int ball) 
  {
    // Initializing a random position
    xFixed[ball] = (Math.abs(TalroZo_2.random.nextInt() % areaWidth) + areaLeft) << 8;
    yFixed[ball] = (Math.abs(TalroZo_2.random.nextInt() % areaHeight) + areaTop) << 8;
    
    // Setting the previous pixel equal to the new one makes the first trail a single point instead
    // of a line across the screen.
    xPos[ball] = prevXPos[ball] = (xFixed[ball] >> 8);
    yPos[ball] = prevYPos[ball] = (yFixed[ball] >> 8);

    // Will be blocked at the center ? Change its yspeed
    if ((yPos[ball] == targetY && xPos[ball] == targetX)) yFixed[ball] -= 300;
    
  }

  void onHit(int x, int y) {}
  void onMiss(int x, int y) {}
  
  public void moveOutward(int dampening) // moves balls farther from the center x and y
  {
    // In bonus phase 3 with bonus type 4 the outward push is three times stronger.
    if(LevelScreen.bonusPhase == 3 && LevelScreen.bonusType == 4) dampening *= 3; 

    GameCanvas.graphics.setColor(255, 255, 255);
    for (index = 0;index < ballCount;index++) 
    {
      // Speed is the offset from the centre times (dampening+1)/128, so balls accelerate as they
      // fly out; with dampening 0 a ball 100 px right (25600 units) moves 200 units, about 0.8 px,
      // on the first frame.
      xSpeed[index] = ((xFixed[index] - centerX) * (dampening + 1)) >> 7;
      ySpeed[index] = ((yFixed[index] - centerY) * (dampening + 1)) >> 7;
      xFixed[index] += xSpeed[index];
      yFixed[index] += ySpeed[index];

      prevXPos[index] = xPos[index]; 
      prevYPos[index] = yPos[index];
      xPos[index] = (xFixed[index] >> 8);
      yPos[index] = (yFixed[index] >> 8);
      GameCanvas.graphics.drawLine(xPos[index],yPos[index],prevXPos[index],prevYPos[index]);
      // The test uses the previous pixel, so a ball is drawn once outside the area before it
      // respawns.
      if ((prevYPos[index] >= areaTop + areaHeight || prevYPos[index] < areaTop ||
           prevXPos[index] >= areaLeft + areaWidth || prevXPos[index] < areaLeft )) resetBall(index);
    }
  }

  public void moveInward(int dampening) // moves balls towards the center x and y
  {
    GameCanvas.graphics.setColor(255, 255, 255);
    for (index = 0;index < ballCount;index++) 
    {
      // Each step pulls by (12-dampening)/128 of the remaining offset; with dampening 4 a ball 100
      // px away moves 1600 units, 6.25 px, and slows as it closes in.
      xSpeed[index] = ( (-xFixed[index] + centerX) * (8-dampening + 4)) >> 7;
      ySpeed[index] = ( (-yFixed[index] + centerY) * (8-dampening + 4)) >> 7;
      xFixed[index] += xSpeed[index];
      yFixed[index] += ySpeed[index];
      prevXPos[index] = xPos[index]; 
      prevYPos[index] = yPos[index];
      xPos[index] = (xFixed[index] >> 8);
      yPos[index] = (yFixed[index] >> 8);
      GameCanvas.graphics.drawLine(xPos[index],yPos[index],prevXPos[index],prevYPos[index]);
      // && binds tighter than ||, so a ball respawns once either its column or its row is within 5
      // px of the target.
      if ((xPos[index] >= targetX-5 && xPos[index] <= targetX+5 || yPos[index] >= targetY-5 && yPos[index] <= targetY+5)) resetBall(index);
    }
  }
  
  public void moveBalls()
  {
    GameCanvas.graphics.setColor(255, 255, 255);
    for(index = 0;index < ballCount;index++)
    {
      // Constant velocity as set by the spawn methods; nothing changes speed here.
      xFixed[index] += xSpeed[index];
      yFixed[index] += ySpeed[index];
      prevXPos[index] = xPos[index];
      prevYPos[index] = yPos[index];      
      xPos[index] = (xFixed[index] >> 8);
      yPos[index] = (yFixed[index] >> 8);
      GameCanvas.graphics.drawLine(xPos[index],yPos[index],prevXPos[index],prevYPos[index]);
      if((prevYPos[index] >= areaTop + areaHeight || prevYPos[index]<areaTop || prevXPos[index] >= areaLeft+areaWidth || prevXPos[index] < areaLeft )) resetBall(index); 
    }
  }
  
  public void moveByFactor(int factor)
  {
    GameCanvas.graphics.setColor(255, 255, 255);
    for(index = 0;index < ballCount;index++)
    {
      // Only the vertical position moves, scaled by factor/256; factor 128 halves ySpeed and 512
      // doubles it.
      yFixed[index]+=(ySpeed[index] * factor) >> 8;
      prevXPos[index]=xPos[index];
      prevYPos[index]=yPos[index];      
      xPos[index] = (xFixed[index] >> 8);
      yPos[index] = (yFixed[index] >> 8);
      GameCanvas.graphics.drawLine(xPos[index],yPos[index],prevXPos[index],prevYPos[index]);
      if((prevYPos[index] >= areaTop + areaHeight || prevYPos[index]<areaTop || prevXPos[index] >= areaLeft+areaWidth || prevXPos[index] < areaLeft)) resetBall(index);
    }
  }
}
