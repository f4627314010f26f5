/*
 * Keeps a pool of 50 particles, drawn as white lines in static arrays, for several screen effects.
 * A spawn method sets the area, the count (capped at 50) and the centre or the velocities, and it
 * reseeds all 50 slots. Each frame one update method moves the first count particles, draws a line
 * from the last pixel position to the new one on MainCanvas.g, and reseeds any that have left the
 * area or reached the centre. The update modes are constant velocity, vertical fall scaled by a
 * factor, outward from the centre and inward toward the centre.
 */
package TalroZo;

class Particles
{
  // positions are fixed-point with 8 fractional bits
  static int[] xPos;
  static int[] yPos;
  static int[] prevX;
  static int[] prevY;
  static int[] lastX;
  static int[] lastY;
  static int[] velX;
  static int[] velY;
  /**
   * The centre is kept in pixels and in the same fixed-point form as the positions, e.g. pixel 10
   * becomes 2560.
   */
  static int centerXFixed;
  static int centerYFixed;
  static int centerX;
  static int centerY;
  static int pendingSpawn;
  static int spawnCount;
  static int count;
  static int index;
  static int spawnX;
  static int spawnY;
  static int spawnHeight;
  static int spawnWidth;
  static int minX;
  static int minY;
  static int areaWidth;
  static int areaHeight;
  static int lifeTime;
  /**
   * Set by spawnExplosion and cleared by the other spawn methods in this class; while it is set,
   * later explosions are ignored.
   */
  static boolean active = false;
  /**
   * Set only by spawnLevelBounds, which it blocks from running again until another spawn method
   * clears it.
   */
  static boolean fading = false;
  
  Particles()
  {
    xPos = new int[50];
    yPos = new int[50];
    prevX = new int[50];
    prevY = new int[50];
    lastX = new int[50];
    lastY = new int[50];
    velX = new int[50];
    velY = new int[50];
    
    setCenter(0, 0);
  }
  
  static void setCenter(int x, int y)
  {
    centerX = x;
    centerY = y;
    centerXFixed = (centerX << 8);
    centerYFixed = (centerY << 8);
  }
  
  void spawnExplosion(int x, int y, int width, int height, int maxSpeed, int count)
  {
    if (TalroZo_2.state == 9) {
      return;
    }
    if (active) {
      return;
    }
    active = true;
    fading = false;
    // Counts above the 50 slots are capped; the loop still reseeds all 50 slots, so raising count
    // later finds valid particles.
    if (count > 50) {
      this.count = 50;
    } else {
      this.count = count;
    }
    minX = x;
    minY = y;
    areaWidth = width;
    areaHeight = height;
    int sign = maxSpeed < 0 ? -1 : 1;
    index = 0;
    while (index < 50)
    {
      resetParticle(index);
      // The random speed lies in 0..|maxSpeed|-1, takes the sign of maxSpeed and gets a fifth of
      // maxSpeed added. For maxSpeed 512 this gives 102..613, about 0.4 to 2.4 pixels per frame. A
      // maxSpeed of 0 throws, because % by zero is an ArithmeticException.
      velX[index] = (Math.abs(TalroZo_2.random.nextInt() % Math.abs(maxSpeed)) * sign + maxSpeed / 5);
      velY[index] = 0;
      index++;
    }
  }
  
  void spawnRain(int x, int y, int width, int height, int maxSpeed, int count)
  {
    fading = false;
    active = false;
    if (count > 50) {
      this.count = 50;
    } else {
      this.count = count;
    }
    minX = x;
    minY = y;
    areaWidth = width;
    areaHeight = height;
    int sign = maxSpeed < 0 ? -1 : 1;
    index = 0;
    while (index < 50)
    {
      resetParticle(index);
      velX[index] = 0;
      velY[index] = (Math.abs(TalroZo_2.random.nextInt() % Math.abs(maxSpeed)) * sign + maxSpeed / 5);
      
      index++;
    }
  }
  
  void spawnFullScreen(int centerX, int centerY, int count)
  {
    active = false;
    fading = false;
    if (count > 50) {
      this.count = 50;
    } else {
      this.count = count;
    }
    minX = 0;
    minY = 0;
    areaWidth = MainCanvas.W;
    areaHeight = MainCanvas.H;
    for (index = 0; index < 50; index++) {
      resetParticle(index);
    }
    setCenter(centerX, centerY);
  }
  
  void spawnLevelBounds(int centerX, int centerY, int count)
  {
    if (fading) {
      return;
    }
    active = false;
    fading = true;
    if (count > 50) {
      this.count = 50;
    } else {
      this.count = count;
    }
    minX = 0;
    minY = 0;
    areaWidth = MainCanvas.W;
    // Particles here are confined to the band above GameData.midY.
    areaHeight = GameData.midY;
    for (index = 0; index < 50; index++) {
      resetParticle(index);
    }
    setCenter(centerX, centerY);
  }
  
  void resetParticle(int particle)
  {
    // The addition binds tighter than the shift, so the pixel position (0..areaWidth-1 plus minX)
    // is converted as a whole to fixed point. areaWidth and areaHeight must be nonzero.
    xPos[particle] = (Math.abs(TalroZo_2.random.nextInt() % areaWidth) + minX << 8);
    yPos[particle] = (Math.abs(TalroZo_2.random.nextInt() % areaHeight) + minY << 8);
    prevX[particle] = (lastX[particle] = xPos[particle] >> 8);
    prevY[particle] = (lastY[particle] = yPos[particle] >> 8);
    // nudge a particle that starts exactly on the centre point
    if ((prevY[particle] == centerY) && (prevX[particle] == centerX)) {
      // In the outward mode velocity is proportional to the distance from the centre, so a
      // particle exactly on it would never move; 300 moves it up by about 1.2 pixels.
      yPos[particle] -= 300;
    }
  }
  
  void onHit(int amount, int duration) {}
  
  void onRelease(int amount, int duration) {}
  
  public void updateAndDrawScaled(int acceleration)
  {
    if ((GameData.phase == 3) && (GameData.powerType == 4)) {
      acceleration *= 3;
    }
    MainCanvas.g.setColor(255, 255, 255);
    for (index = 0; index < count; index++)
    {
      // Each frame a particle moves (acceleration+1)/128 of its distance from the centre, so it
      // speeds up as it flies out. Example: 40 pixels right (10240) with acceleration 1 gives
      // 10240*2>>7 = 160, about 0.6 pixels.
      velX[index] = ((xPos[index] - centerXFixed) * (acceleration + 1) >> 7);
      velY[index] = ((yPos[index] - centerYFixed) * (acceleration + 1) >> 7);
      
      xPos[index] += velX[index];
      yPos[index] += velY[index];
      
      lastX[index] = prevX[index];
      lastY[index] = prevY[index];
      
      prevX[index] = (xPos[index] >> 8);
      prevY[index] = (yPos[index] >> 8);
      MainCanvas.g.drawLine(prevX[index], prevY[index], lastX[index], lastY[index]);
      // The bounds test uses the previous pixel position, so a particle is drawn one frame past
      // the edge before it is reseeded.
      if ((lastY[index] >= areaHeight + minY) || ((lastY[index] < minY) || (lastX[index] >= areaWidth + minX) || (lastX[index] < minX))) {
        resetParticle(index);
      }
    }
  }
  
  public void updateAndDrawAttracted(int acceleration)
  {
    MainCanvas.g.setColor(255, 255, 255);
    for (index = 0; index < count; index++)
    {
      // Moves (12-acceleration)/128 of the remaining distance toward the centre, e.g. 1/16 for
      // acceleration 4; the pull points inward only while acceleration is below 12.
      velX[index] = ((-xPos[index] + centerXFixed) * (8 - acceleration + 4) >> 7);
      velY[index] = ((-yPos[index] + centerYFixed) * (8 - acceleration + 4) >> 7);
      
      xPos[index] += velX[index];
      yPos[index] += velY[index];
      
      lastX[index] = prevX[index];
      lastY[index] = prevY[index];
      
      prevX[index] = (xPos[index] >> 8);
      prevY[index] = (yPos[index] >> 8);
      
      MainCanvas.g.drawLine(prevX[index], prevY[index], lastX[index], lastY[index]);
      // A particle is reseeded once it lies within 5 pixels of the centre on either axis, not only
      // on both.
      if (((prevX[index] >= centerX - 5) && (prevX[index] <= centerX + 5)) || ((prevY[index] >= centerY - 5) && (prevY[index] <= centerY + 5))) {
        resetParticle(index);
      }
    }
  }
  
  public void updateAndDraw()
  {
    MainCanvas.g.setColor(255, 255, 255);
    for (index = 0; index < count; index++)
    {
      xPos[index] += velX[index];
      yPos[index] += velY[index];
      
      lastX[index] = prevX[index];
      lastY[index] = prevY[index];
      
      prevX[index] = (xPos[index] >> 8);
      prevY[index] = (yPos[index] >> 8);
      
      MainCanvas.g.drawLine(prevX[index], prevY[index], lastX[index], lastY[index]);
      if ((lastY[index] >= areaHeight + minY) || ((lastY[index] < minY) || (lastX[index] >= areaWidth + minX) || (lastX[index] < minX))) {
        resetParticle(index);
      }
    }
  }
  
  public void updateAndDrawFalling(int acceleration)
  {
    MainCanvas.g.setColor(255, 255, 255);
    for (index = 0; index < count; index++)
    {
      // The shift applies to the product: velocity 256 with factor 256 adds 256, one pixel. x
      // never changes in this mode.
      yPos[index] += velY[index] * acceleration >> 8;
      
      lastX[index] = prevX[index];
      lastY[index] = prevY[index];
      
      prevX[index] = (xPos[index] >> 8);
      prevY[index] = (yPos[index] >> 8);
      
      MainCanvas.g.drawLine(prevX[index], prevY[index], lastX[index], lastY[index]);
      if ((lastY[index] >= areaHeight + minY) || ((lastY[index] < minY) || (lastX[index] >= areaWidth + minX) || (lastX[index] < minX))) {
        resetParticle(index);
      }
    }
  }
}
