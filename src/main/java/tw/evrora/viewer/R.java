package tw.evrora.viewer;

public final class R {
  private R() {}

  public static final class drawable {
    public static int icon = 0x7f010000;

    private drawable() {}
  }
}
