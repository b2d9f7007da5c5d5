/*
 * Holds one shared Cloudinary client, built from a config map of account settings plus optional
 * upload_prefix and cname read from JVM system properties. build() must run before
 * getCloudinary(), which otherwise returns null because the holder's instance starts with no
 * client; each later build() replaces that client.
 */
package com.gartevel.proxy;

import com.cloudinary.Cloudinary;

import java.util.HashMap;
import java.util.Map;

public class CloudinaryProxy {

    private Cloudinary cloudinary;

    /**
     * The JVM initializes this holder on first access, so INSTANCE is created once and only when
     * first needed.
     */
    private static class LazyHolder {
        private static CloudinaryProxy INSTANCE = new CloudinaryProxy();
    }

    public static Cloudinary getCloudinary() {
        return LazyHolder.INSTANCE.cloudinary;
    }

    public static CloudinaryProxy build() {
        CloudinaryProxy cloudinaryProxy = LazyHolder.INSTANCE;
        Map config = new HashMap();
        config.put("cloud_name", "YOUR_CLOUD_NAME");
        config.put("api_key", "YOUR_API_KEY");
        config.put("api_secret", "YOUR_API_SECRET");
        // Image host settings: left to the library's defaults unless set
        if (System.getProperty("gartevel.cloudinary.upload_prefix") != null) {
            config.put("upload_prefix", System.getProperty("gartevel.cloudinary.upload_prefix"));
        }
        if (System.getProperty("gartevel.cloudinary.cname") != null) {
            config.put("cname", System.getProperty("gartevel.cloudinary.cname"));
        }
        cloudinaryProxy.cloudinary = new Cloudinary(config);

        return cloudinaryProxy;
    }


}
