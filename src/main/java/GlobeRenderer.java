/**
 * Projects a sampled sphere onto four 18×18×36 byte volumes held by one of the pool's balls, one
 * volume per viewing pass. loadFaces clears the targets, then for each pass rebuilds the sphere
 * points, sets the three rotation matrices and calls applyMode, which picks a merge rule and runs
 * projectPoints. projectPoints rotates the cloud 37 times, caches front-facing points per slice in
 * a shared byte buffer, then copies 36 slices into the target and patches listed cells for tiles 8
 * and up. The margins, surface and the four target references are shared state, so loadFaces must
 * set them first.
 */
public class GlobeRenderer extends PointCloud {

  private int horizontalMargin = 8;
  private int verticalMargin = 8;

  /**
   * Cells in one target volume: 36 slices of 18×18. loadFaces clears this many entries, so each
   * target array must be at least this long.
   */
  private final int faceSize = 18 * 18 * 36;

  double detail;
  double radius;
  private byte[] pixelScratch;
  byte[] surface;
  byte[] frontRenderTarget;
  byte[] leftSideRenderTarget;
  byte[] rightSideRenderTarget;
  byte[] bottomRenderTarget;
  byte[] pointCacheBuffer;
  int[] pointCacheOffsets;
  /**
   * These are static, so building a second renderer changes these sizes for every instance;
   * projectPoints reads insideDiam to centre and clip points.
   */
  static int cacheResolution;
  static int insideDiam;
  static int wholeGlobe;
  int stepX, stepY;
  int scratchSize;

  pool game;

  Matrix3 rotationX = new Matrix3(3,3);
  Matrix3 rotationY = new Matrix3(3,3);
  Matrix3 rotationZ = new Matrix3(3,3);

  // Current rotation angles
  double angleX, angleY, angleZ;

  /**
   * applyMode indexes this as tileIndex*4 + pass - 1, four entries per tile, so 60 entries cover
   * tile indices 0 to 14.
   */
  private static final int[] rotationLookupRaw = {
    1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1
  };

  public GlobeRenderer(double r, double d, pool t)  {
   radius = r;
   detail = d;
   game = t;

   // calculate size cache objects
   cacheResolution = (int) detail;
   // With detail 18 and radius 9: cacheResolution 18, insideDiam 9, wholeGlobe 18.
   insideDiam = (int) radius;
   wholeGlobe = 2*insideDiam;
   // size of the scratch buffer inside the margins
   scratchSize = (cacheResolution-2*verticalMargin)*2*(cacheResolution-2*horizontalMargin);
   pixelScratch = new byte[scratchSize];

   // step width of the target texture
   stepX = 256 / (cacheResolution * 2);
   stepY = 128 / cacheResolution;
   init();
  }

  public void init() {
   // Allocate the point cache
   pointCacheBuffer = new byte[24000];
   pointCacheOffsets = new int[38];

   // Create the sphere points
   buildSphere();

   // 2π/36 is a 10 degree step about X, so 36 calls to rotatePoints make a full turn.
   angleX = (Math.PI * 2) / 36;
   angleZ = 0;
   angleY = 0;

   // Set initial rotation matrices
   setRotationX(angleX);
   setRotationY(angleY);
   setRotationZ(angleZ);
  }

  /**
   * Resets pointCount and resamples, discarding any rotation applied since the last build. Theta
   * spans the band inside the horizontal margins and phi the band inside the vertical margins,
   * both in steps of π/detail. The second inner loop negates theta, which flips the sign of x and
   * y but keeps z, adding the opposite half. addPoint drops points past the PointCloud capacity
   * without notice.
   */
  private void buildSphere() {
   // Create sphere points
   double r = radius;
   pointCount = 0;

   for(double theta = horizontalMargin * Math.PI / detail; theta <= Math.PI - horizontalMargin*Math.PI / detail; theta = theta + Math.PI / detail) {
    for(double phi = verticalMargin*Math.PI / detail; phi < Math.PI - verticalMargin*Math.PI / detail; phi = phi + Math.PI / detail) {
      addPoint(r*Math.sin(theta)*Math.cos(phi) ,r*Math.sin(theta)*Math.sin(phi),r*Math.cos(theta));
    }

    // mirrored half of the sphere
    double mirrored = -theta;
    for(double phi = verticalMargin*Math.PI / detail; phi < Math.PI - verticalMargin*Math.PI / detail; phi = phi + Math.PI / detail) {
      addPoint(r*Math.sin(mirrored)*Math.cos(phi) ,r*Math.sin(mirrored)*Math.sin(phi),r*Math.cos(mirrored));
    }
   }
  }


  /**
   * The table entry, not targetMode, chooses the merge rule passed to projectPoints; an entry
   * outside 1 to 4 skips the pass and leaves the cleared target. Example: tileIndex 2, pass 3
   * reads entry 2*4+3-1 = 10.
   */
  private void applyMode(byte[] renderTarget, int tileIndex, int targetMode) {
    // test which operation mode should be applied
    switch(rotationLookupRaw[tileIndex*4+targetMode-1]) {
      case 1:
        projectPoints(renderTarget, tileIndex, 1);
        break; 
      case 2:
        projectPoints(renderTarget, tileIndex, 2);
        break; 
      case 3:
        projectPoints(renderTarget, tileIndex, 3);
        break; 
      case 4:
        projectPoints(renderTarget, tileIndex, 4);
        break; 
      default:
        break;
    }
  }

  /**
   * pattern needs a value for every sphere point, because projectPoints indexes it by point
   * number; tileIndex selects both the ball whose four arrays are filled and the margins.
   */
  public void loadFaces(byte[] pattern, int tileIndex) {
   surface = pattern;
   frontRenderTarget = game.balls[tileIndex].dirVertical;
   bottomRenderTarget = game.balls[tileIndex].dirDiagonalDown;
   leftSideRenderTarget = game.balls[tileIndex].dirDiagonalUp;
   rightSideRenderTarget = game.balls[tileIndex].dirHorizontal;

   // Tiles below 8 use margins 8/8 and clear to 2. Tiles 8 and up use vertical 0 and horizontal 6
   // and clear to 1, and the cell patches in projectPoints look for that 1.
   if (tileIndex < 8) {
     verticalMargin=8;
     horizontalMargin=8;
   } else {
     verticalMargin=0;
     horizontalMargin=6;
   }

   // clear faces
   for (int i = 0 ; i < faceSize ; i++) {
     if (tileIndex < 8) {
       frontRenderTarget[i] = 2;
       rightSideRenderTarget[i] = 2;
       leftSideRenderTarget[i] = 2;
       bottomRenderTarget[i] = 2;
     } else {
       frontRenderTarget[i] = 1;
       rightSideRenderTarget[i] = 1;
       leftSideRenderTarget[i] = 1;
       bottomRenderTarget[i] = 1;
     }

   }

   // create points
   buildSphere();

   // rotation (10 degrees)
   angleX = 0.17453292519943295;
   // Each pass starts from a freshly built sphere, so rotation left over from the previous pass's
   // 37 steps does not carry over; the front pass steps 10 degrees about X only.
   angleY = 0;
   angleZ = 0;  

   // reset Martix
   setRotationX(angleX);
   setRotationY(angleY);
   setRotationZ(angleZ);

   // front side
   applyMode(frontRenderTarget, tileIndex, 1);

   // create points
   buildSphere();

   // rotation (90 degrees)
   angleX = Math.PI / 2;
   angleZ = 0; 
   angleY = 0;

   setRotationX(angleX);
   setRotationY(angleY);
   setRotationZ(angleZ);

   // Right pass: one quarter turn about X is applied once, then the per-slice step becomes 10
   // degrees about Y, so slices turn the already tilted sphere about another axis.
   rotatePoints();

   angleX = 0;
   angleZ = 0;  
   angleY = 0.17453292519943295;

   setRotationX(angleX);
   setRotationY(angleY);
   setRotationZ(angleZ);

   applyMode(rightSideRenderTarget, tileIndex, 2);

   // create points
   buildSphere();

   // rotation
   angleX = 0.17453292519943295;
   // Left pass steps 10 degrees about both X and Y; rotatePoints applies X before Y, and that
   // order fixes the path.
   angleY = 0.17453292519943295;
   angleZ = 0;

   setRotationX(angleX);
   setRotationY(angleY);
   setRotationZ(angleZ);

   applyMode(leftSideRenderTarget, tileIndex, 3);

   // create points
   buildSphere();

   // rotation
   angleX = -0.17453292519943295;
   // Bottom pass reverses the X step and keeps the same Y step.
   angleY = 0.17453292519943295;
   angleZ = 0;

   setRotationX(angleX);
   setRotationY(angleY);
   setRotationZ(angleZ);

   applyMode(bottomRenderTarget, tileIndex, 4);
  }

  /**
   * Only points with positive z are kept, so each slice sees the half facing the viewer. Within
   * one slice, a cell already cached is merged by face. Face 2 copies only nonzero surface values
   * and face 4 always copies. Face 1 writes 0 for surface 0 and turns a nonzero cell into 1 for
   * surface 1. Any other face keeps the first value.
   */
  private void projectPoints(byte[] renderArray, int tileIndex, int face) {
   pointCacheOffsets[0] = 0;

   // Process all slices
   for(int slice = 0; slice <= 36; slice = slice + 1) {
    // move to startpoint in pointCacheBuffer for loop down
    int startIndex = pointCacheOffsets[slice] * 3;
    int pointsInCacheRow = 0;

    for(int i = 0; i < pointCount; i++) {
      // check if positive z
      if (points[i].z > 0) {
        // x gets 0.5 added before truncation toward zero, and y is truncated. Example with
        // insideDiam 9: x = -8.7 gives (int)(-8.2) = -8, then +8 = 0; y = 3.4 gives 3, then +9 =
        // 12.
        int x1 = (int) (points[i].x + 0.5);
        int y1 = (int) points[i].y;
        int x = x1 + (insideDiam-1);
        int y = y1 + insideDiam;

        if(x>=0 && x<=(insideDiam*2-1)) {
          if(y>=0 && y<=(insideDiam*2-1)) {
            // look for point in pointCacheBuffer
            int foundpoint;
            for(foundpoint = 0 ; foundpoint < pointsInCacheRow; foundpoint+=1)  { 
              if((pointCacheBuffer[startIndex+(foundpoint*3)] == x) && (pointCacheBuffer[startIndex+(foundpoint*3)+1] == y))  {

                switch (face) {
                   case 2: 
                     if (surface[i] != 0) {
                       pointCacheBuffer[startIndex+(foundpoint*3)+2] = surface[i];
                     } 
                     break; 
                   case 4:
                     pointCacheBuffer[startIndex+(foundpoint*3)+2] = surface[i];
                     break;                      
                   case 1:
                     if (surface[i] == 0) {
                       if (pointCacheBuffer[startIndex+(foundpoint*3)+2] != 0) {
                         pointCacheBuffer[startIndex+(foundpoint*3)+2] = 0;
                       } 
                     } else if (surface[i] == 1) {
                         if (pointCacheBuffer[startIndex+(foundpoint*3)+2] != 0) {
                           pointCacheBuffer[startIndex+(foundpoint*3)+2] = 1;
                         } 
                       }
                     break;
                   default:
                     break;
                }

                break; 
              }
            }

            // No match, so a triple is appended. x and y are stored as bytes, so the equality test
            // above matches only while they stay at or below 127.
            if (foundpoint == pointsInCacheRow) {
              pointCacheBuffer[startIndex+(pointsInCacheRow*3)] = (byte) x;
              pointCacheBuffer[startIndex+(pointsInCacheRow*3)+1]  = (byte) y;
              pointCacheBuffer[startIndex+(pointsInCacheRow*3)+2]  = surface[i];
              pointsInCacheRow += 1;  
            }  
          }
        }
      }
    }
    // offsets[slice+1] marks where this slice ends, which the copy loop needs; then the sphere
    // advances one rotation step.
    pointCacheOffsets[slice+1] = pointCacheOffsets[slice]+pointsInCacheRow;

    // rotate the points for the next slice
    rotatePoints();
   }

   // Fill rendering buffer 
   for (int dz=0;dz<36;dz++) {
     // Only slices 0 to 35 are copied, slice dz landing at dz*324; slice 36, taken after all 36
     // steps, is cached but never written.
     int zw = dz * 18 * 18;
     for(int i=pointCacheOffsets[dz];i<pointCacheOffsets[dz+1];i++) {
       // Cell index is y*18+x; for example, x=5, y=3 gives 59. An index of 324 or more would cross
       // into the next slice and is skipped.
       int index = pointCacheBuffer[(i*3)+1]*18+pointCacheBuffer[i*3];
       if (index < 324) {
         renderArray[index+zw] = pointCacheBuffer[(i*3)+2];
       }
     }

     // looks for the faces that should not exist and replace their value
     // with other existing faces
     int[] fre = {3,3, 3,15, 14,3, 14,15, 7,8, 10,12};
     // For tiles 8 and up, each listed (x, y) cell still holding the clear value 1 takes its right
     // neighbour's value, or its left neighbour's if the right is also 1. Example: pair (7,8) is
     // cell 8*18+7 = 151 of the slice.
     if (tileIndex >= 8) {
       for (int i=0;i<6;i+=1) {
         int ele = fre[i*2+1] * 18 + fre[i*2] + zw;

         if (renderArray[ele] == 1) {
           if (renderArray[ele+1] != 1) { 
             // ... right of intro
             renderArray[ele] = renderArray[ele+1]; 
           } else if (renderArray[ele-1] != 1) { 
             // ... left of intro
             renderArray[ele] = renderArray[ele-1]; 
           }
         }
       }
     }

     // separation line on the left and bottom faces
     int[] separationCells = {9,8, 9,10, 9,12, 5,10, 9,6, 5,8, 6,12, 6,6, 13,10, 11,7, 15,5, 7,6, 7,11, 12,7, 12,10};
     // The identity comparison works because loadFaces stored these exact array references; a
     // listed cell left at 1 between two non-1 neighbours copies its left neighbour.
     if (tileIndex >= 8 && (renderArray==leftSideRenderTarget || renderArray==bottomRenderTarget)) {        
       for (int i=0;i<15;i+=1) {
         int ele = separationCells[i*2+1] * 18 + separationCells[i*2] + zw;
         if (renderArray[ele] == 1 && renderArray[ele+1] != 1 && renderArray[ele-1] != 1) {
           renderArray[ele] = renderArray[ele-1]; 
         }
       }
     }
   }
  }  


  // Rotation around X axis
  public void setRotationX(double rot) {
    // Vertex3.transform multiplies row vectors, so this gives y' = y·cos − z·sin and z' = y·sin +
    // z·cos; a quarter turn moves (0,1,0) to (0,0,1). All nine entries are rewritten, so no
    // earlier angle lingers.
    var cosv = Math.cos(rot);
    var sinv = Math.sin(rot);
    
    rotationX.setValue(0, 0, 1.0);
    rotationX.setValue(0, 1, 0.0);
    rotationX.setValue(0, 2, 0.0);

    rotationX.setValue(1, 0, 0.0);
    rotationX.setValue(1, 1, cosv);
    rotationX.setValue(1, 2, sinv);

    rotationX.setValue(2, 0, 0.0);
    rotationX.setValue(2, 1, -sinv);
    rotationX.setValue(2, 2, cosv);
  }

  // Rotation around Y axis
  public void setRotationY(double rot) {
    // Same row-vector convention: x' = x·cos + z·sin and z' = −x·sin + z·cos; angle 0 gives the
    // identity.
    var cosv = Math.cos(rot);
    var sinv = Math.sin(rot);

    rotationY.setValue(0, 0, cosv);
    rotationY.setValue(0, 1, 0.0);
    rotationY.setValue(0, 2, -sinv);

    rotationY.setValue(1, 0, 0.0);
    rotationY.setValue(1, 1, 1.0);
    rotationY.setValue(1, 2, 0.0);

    rotationY.setValue(2, 0, sinv);
    rotationY.setValue(2, 1, 0.0);
    rotationY.setValue(2, 2, cosv);
  }

  // Rotation around Z axis
  public void setRotationZ(double rot) {
    // x' = x·cos − y·sin and y' = x·sin + y·cos, with z unchanged.
    var cosv = Math.cos(rot);
    var sinv = Math.sin(rot);
    
    rotationZ.setValue(0, 0, cosv);
    rotationZ.setValue(0, 1, sinv);
    rotationZ.setValue(0, 2, 0.0);

    rotationZ.setValue(1, 0, -sinv);
    rotationZ.setValue(1, 1, cosv);
    rotationZ.setValue(1, 2, 0.0);

    rotationZ.setValue(2, 0, 0.0);
    rotationZ.setValue(2, 1, 0.0);
    rotationZ.setValue(2, 2, 1.0);
  }

  // Rotate each points
  public void rotatePoints() {
    // Move the points
    for(int i = 0; i < pointCount; i++) {
      // X, then Y, then Z for every point; with two nonzero angles the order changes the result,
      // and zero angles leave points where they are.
      points[i].transform(rotationX);
      points[i].transform(rotationY);
      points[i].transform(rotationZ);
    }
  }
}
