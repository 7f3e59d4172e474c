package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the USB camera library's DeviceFilter (com.serenegiant.usb): one usb-device entry
 * of a device_filter XML (vendor-id, product-id, class, subclass, protocol; -1 = any), matched
 * against a UsbDevice's own class or any of its interfaces.
 */
public final class DeviceFilter {
    public final int mVendorId;
    public final int mProductId;
    public final int mClass;
    public final int mSubclass;
    public final int mProtocol;

    public DeviceFilter(int vid, int pid, int clasz, int subclass, int protocol) {
        mVendorId = vid;
        mProductId = pid;
        mClass = clasz;
        mSubclass = subclass;
        mProtocol = protocol;
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        final List<DeviceFilter> filters = new ArrayList<DeviceFilter>();
        final XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId);
        try {
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    // Only vendor-id, product-id, class, subclass and protocol are read. The
                    // library's filter also keeps manufacturer, product and serial names and an
                    // exclude flag, and this stub ignores those attributes.
                    filters.add(new DeviceFilter(intAttr(parser, "vendor-id"), intAttr(parser, "product-id"),
                            intAttr(parser, "class"), intAttr(parser, "subclass"), intAttr(parser, "protocol")));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad device filter", e);
        } finally {
            parser.close();
        }
        return filters;
    }

    private static int intAttr(XmlResourceParser parser, String name) {
        final String value = parser.getAttributeValue(null, name);
        if (value == null) return -1;
        return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
    }

    private boolean matches(int clasz, int subclass, int protocol) {
        return (mClass == -1 || clasz == mClass) && (mSubclass == -1 || subclass == mSubclass)
                && (mProtocol == -1 || protocol == mProtocol);
    }

    public boolean matches(UsbDevice device) {
        if (mVendorId != -1 && device.getVendorId() != mVendorId) return false;
        if (mProductId != -1 && device.getProductId() != mProductId) return false;
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) return true;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            final UsbInterface intf = device.getInterface(i);
            if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) return true;
        }
        return false;
    }
}
