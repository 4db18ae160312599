/*
 * Turns a list of maps into images, each with a URL and its crop variants. ImageCropResult.parse
 * builds an ImageInfo for each map, and ImageInfo.parse builds a CropInfo for each map in its
 * "crops" list. The nested classes are inner classes, so each instance holds a reference to its
 * enclosing object.
 */
package com.solravio.hela.model;

import com.solravio.hela.util.HelaCommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageCropResult {

    public ArrayList<ImageInfo> images;

    public ImageCropResult(List<Map<String, Object>> list) {

        parse(list);

    }

    public void parse(List<Map<String, Object>> list) {

        // Appends rather than replaces, so a second call with the same two maps grows images from
        // 2 to 4.
        if (list != null && list.size() > 0) {

            for (Map<String, Object> map : list) {

                ImageInfo imageInfo = new ImageInfo(map);

                // Created only when the first element arrives, so null or empty input leaves
                // images null, not empty.
                if (images == null) {
                    images = new ArrayList<>();
                }
                images.add(imageInfo);

            }

        }

    }

    /**
     * define the ImageInfo struct.
     */
    public class ImageInfo {
        public String url;

        public ArrayList<CropInfo> crops = null;

        public ImageInfo(Map<String, Object> map) {

            parse(map);

        }

        public void parse(Map<String, Object> map) {

            url = HelaCommonUtil.getString(map, "url");
            ArrayList<Map<String, Object>> maps = HelaCommonUtil.getMapList(map, "crops");

            if (maps != null && maps.size() > 0) {

                for (Map<String, Object> m : maps) {

                    CropInfo cropInfo = new CropInfo(m);

                    // The same lazy creation applies here: an image without crops keeps crops
                    // null.
                    if (crops == null) {
                        crops = new ArrayList<>();
                    }
                    crops.add(cropInfo);

                }

            }

        }

        /**
         * define the crop info.
         */
        public class CropInfo {
            public int width;
            public int height;
            public String url;

            public CropInfo(Map<String, Object> map) {

                parse(map);

            }

            public void parse(Map<String, Object> map) {

                width = HelaCommonUtil.getInt(map, "width");
                height = HelaCommonUtil.getInt(map, "height");
                url = HelaCommonUtil.getString(map, "url");

            }

        }

    }

}
