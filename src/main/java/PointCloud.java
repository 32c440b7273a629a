class PointCloud {

  int numberOfPoints;
  int pointCount;
  Vertex3 points[];
  double x, y, z;
  Matrix3 rotationX, rotationY, rotationZ;

  // Create a new point cloud with a default of 1282 points
  public PointCloud() {
    this(1282);
  }

  // Create a new point cloud with the given number of points
  public PointCloud(int numPoints) {
    numberOfPoints = numPoints;
    points = new Vertex3[numPoints];
    pointCount = 0;
    z = 0.0;
    y = 0.0;
    x = 0.0;
  }

  // Add a point to the pointCloud
  public void addPoint(Vertex3 p) {
    if(pointCount < numberOfPoints) {
      points[pointCount] = new Vertex3(p);
      pointCount++;
    }
  }

  // Add a point to the pointCloud
  public void addPoint(double a, double b, double c) {
    if(pointCount < numberOfPoints) {
      points[pointCount] = new Vertex3(a, b, c);
      pointCount++;
    }
  }
}
