/*
 * Runs as a standalone Java program, not in the app. It writes OrmLite table configs for the
 * listed entity classes to res/raw/ormlite_config.txt, which DatabaseHelper loads as
 * R.raw.ormlite_config.
 */
package io.veltelor.veltelor.data;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.pojo.DeliveryInfo;
import io.veltelor.veltelor.pojo.Image;
import io.veltelor.veltelor.pojo.Notification;
import io.veltelor.veltelor.pojo.Receipt;
import io.veltelor.veltelor.pojo.Reward;
import io.veltelor.veltelor.pojo.StoreItem;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class OrmLiteDatabaseConfigUtil extends OrmLiteConfigUtil {

	private static final Class<?>[] classes = new Class[] {
            Brand.class,
            Image.class,
            Reward.class,
            Notification.class,
            StoreItem.class,
            Receipt.class,
            DeliveryInfo.class
	};

	public static void main(String[] args) throws IOException, SQLException {
    	// The path is built from user.dir, so the program must run with its working directory set
    	// to the folder that contains app/.
    	String path = System.getProperty("user.dir") + "/app/src/main/res/raw/ormlite_config.txt";
        File file = new File(path);
        // An existing file is deleted first, so the write starts from an empty file.
        if (file.exists()) {
            file.delete();
            file = new File(path);
        }
		writeConfigFile(file , classes);
	}
}
