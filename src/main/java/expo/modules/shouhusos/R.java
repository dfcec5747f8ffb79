package expo.modules.shouhusos;

public final class R {
  private R() {}

  public static final class string {
    public static int shouhu_sos_a11y_label = 2131886349;
    public static int shouhu_sos_a11y_desc = 2131886348;
    public static int shouhu_sos_fg_title = 2131886351;
    public static int shouhu_sos_fg_text = 2131886350;

    private string() {}
  }

  public static final class xml {
    public static int sos_gesture_config = 2132082701;

    private xml() {}
  }
}
