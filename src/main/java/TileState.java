/**
 * Ball with an 18×18 pixels array and pending velocity and kick fields.
 */
class TileState extends Ball {
  double pendingVx, pendingVy;
  boolean pendingKick;

  //constructor
  public TileState() {
    pixels = new int[18*18];
  }
}
