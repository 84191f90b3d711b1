package au.com.garlevo.wake;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131034165;

    public static int colorPrimaryDark = 2131034166;

    public static int iconBackground = 2131034232;

    public static int splashscreen_background = 2131034904;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_brand_dawn = 2131165304;

    public static int assets_brand_naisilhouette = 2131165305;

    public static int ic_launcher_background = 2131165363;

    public static int node_modules_exporouter_assets_arrow_down = 2131165435;

    public static int node_modules_exporouter_assets_error = 2131165436;

    public static int node_modules_exporouter_assets_file = 2131165437;

    public static int node_modules_exporouter_assets_forward = 2131165438;

    public static int node_modules_exporouter_assets_pkg = 2131165439;

    public static int node_modules_exporouter_assets_sitemap = 2131165440;

    public static int node_modules_exporouter_assets_unmatched = 2131165441;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165442;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165443;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165444;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165445;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165446;

    public static int rn_edit_text_material = 2131165468;

    public static int splashscreen_logo = 2131165473;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361859;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131755008;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131755009;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131755010;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131755011;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131755012;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131755013;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131755014;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131755015;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131755016;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131755017;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131755018;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131755019;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131755020;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131755021;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131755022;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131755023;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131755024;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131755025;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131755026;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131755027;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820573;

    public static int expo_splash_screen_resize_mode = 2131820651;

    public static int expo_splash_screen_status_bar_translucent = 2131820652;

    public static int expo_system_ui_user_interface_style = 2131820653;

    public static int react_native_dev_server_ip = 2131820783;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886093;

    public static int Theme_App_SplashScreen = 2131886621;
  }
}
