class TileState extends Ball {
  double offsetX, offsetY;
  boolean isGhost;

  //constructor
  public TileState() {
    cells = new int[18*18];
  }
}
