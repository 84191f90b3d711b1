package au.com.garlevo.wakeudp;

public final class R {
  private R() {}
}
