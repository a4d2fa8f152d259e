package com.dorrovel.uae.demo;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_logo = 2130968583;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131230721;

    private string() {}
  }

  public static final class xml {
    public static int debug_network_security = 2131427328;

    private xml() {}
  }

  public static final class style {
    public static int Theme_DorroVel = 2131296266;

    private style() {}
  }
}
