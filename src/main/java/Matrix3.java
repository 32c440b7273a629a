class Matrix3 {

  private int cols, rows;
  public double data[][];

  // Create a new identity matrix
  public Matrix3() {
    this(3, 3);
  }

  // Create a new identity matrix with dimensions
  public Matrix3(int r, int c) {
    cols = c;
    rows = r;
    data = new double [rows][cols];
    identity();
  }

  // Returns the number of columns
  public int getCols() {
    return cols;
  }

  // Set matrix to the identity matrix
  public void identity() {
    int i,j;
    for (i=0; i<rows; i++) {
      for (j=0; j<cols; j++) {
        if (i==j) {
          data[i][j] = 1.0;
        } else {
          data[i][j] = 0.0;
        }
      }
    }
  }

  // Set the value at position row/col
  public void setValue(int row, int col, double val) {
    if (row < 0 || row >= rows) return;
    if (col < 0 || col >= cols) return;
    data[row][col] = val;
  }

  // Get the value at position row/col
  public double getValue(int row, int col) {
    if (row < 0 || row >= rows) return 0.0;
    if (col < 0 || col >= cols) return 0.0;

    return data[row][col];
  }
}
