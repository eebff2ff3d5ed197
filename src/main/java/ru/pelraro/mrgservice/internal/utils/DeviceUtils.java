/*
 * Static helpers that read device identifiers from the advertising-ID and vendor-ID client
 * wrappers, and report whether the network is reachable. Each ID getter and its has-check fetch
 * the ID from the client again on every call and apply one rule: null or the all-zero UUID string
 * counts as no ID. For such an ID the getter returns null and the has-check returns false.
 */
package ru.pelraro.mrgservice.internal.utils;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClientWrapper;
import ru.pelraro.mrgservice.internal.identifier.VendorIdClientWrapper;

public final class DeviceUtils
{
  private DeviceUtils()
  {
  }

  public static String getAdvertisingId()
  {
    String advertisingId = AdvertisingIdClientWrapper.getClient().getId();
    if (advertisingId == null || advertisingId.equals("00000000-0000-0000-0000-000000000000"))
    {
      return null;
    }
    return advertisingId;
  }

  public static String getVendorId()
  {
    String vendorId = VendorIdClientWrapper.getClient().getId();
    if (vendorId == null || vendorId.equals("00000000-0000-0000-0000-000000000000"))
    {
      return null;
    }
    return vendorId;
  }

  public static boolean hasAdvertisingId()
  {
    String advertisingId = AdvertisingIdClientWrapper.getClient().getId();
    return advertisingId != null && !advertisingId.equals("00000000-0000-0000-0000-000000000000");
  }

  public static boolean hasVendorId()
  {
    String vendorId = VendorIdClientWrapper.getClient().getId();
    return vendorId != null && !vendorId.equals("00000000-0000-0000-0000-000000000000");
  }

  /**
   * Any exception from MRGSDevice or its reachability query is swallowed and reported as false, so
   * callers never see the failure.
   */
  public static boolean isNetworkAvailable()
  {
    try
    {
      // 0 means the network is not reachable
      return MRGSDevice.instance().getReachability() != 0;
    }
    catch (Exception ignored)
    {
    }
    return false;
  }
}
