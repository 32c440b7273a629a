/**
 * Mutable 3D point. transform multiplies it as a row vector by a 3×3 matrix, reading the old
 * coordinates before overwriting them, and ignores matrices without three columns.
 */
class Vertex3 {
  double x, y, z;

  public Vertex3(double x1, double y1, double z1) {
    x = x1;
    y = y1;
    z = z1;
  }

  public Vertex3(Vertex3 v) {
    x = v.x;
    y = v.y;
    z = v.z;
  }

  public void transform(Matrix3 m) {
    double rx, ry, rz;
    if (m.getCols() != 3) return;
    rx = x * m.data[0][0] + y * m.data[1][0] + z * m.data[2][0];
    ry = x * m.data[0][1] + y * m.data[1][1] + z * m.data[2][1];
    rz = x * m.data[0][2] + y * m.data[1][2] + z * m.data[2][2];

    x = rx;
    y = ry;
    z = rz;
  }
}
