/*
 * Opens the app's SQLite database through OrmLite, with one table per entity class, and hands out
 * one cached DAO per table. The constructor loads table configs from R.raw.ormlite_config, the
 * resource that OrmLiteDatabaseConfigUtil writes. Any version upgrade drops all ten tables and
 * re-creates them empty, so no stored rows survive it. Each DAO getter builds its DAO on first
 * call and reuses it after that. If building fails, it logs the failure and returns null, so
 * callers must handle a null DAO.
 */
package io.veltelor.veltelor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.pojo.DeliveryInfo;
import io.veltelor.veltelor.pojo.HomeCell;
import io.veltelor.veltelor.pojo.Image;
import io.veltelor.veltelor.pojo.Notification;
import io.veltelor.veltelor.pojo.Receipt;
import io.veltelor.veltelor.pojo.Reward;
import io.veltelor.veltelor.pojo.StoreItem;
import io.veltelor.veltelor.pojo.User;
import io.veltelor.veltelor.poko.ClaimedItem;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file
    public static final String DATABASE_NAME = "io.veltelor.veltelor.veltelorData";
    // any time you make changes to your database objects, you may have to increase the database version
    public static final int DATABASE_VERSION = 133;

    // lazily created DAO objects, one per table
    private Dao<Image, Long> mImageDao = null;
    private Dao<Brand, Long> mBrandDao = null;
    private Dao<HomeCell, Long> mHomeCellDao = null;
    private Dao<User, Long> mUserDao = null;
    private Dao<Reward, Long> mRewardDao = null;
    private Dao<Notification, Long> mNotificationDao = null;
    private Dao<StoreItem, Long> mStoreItemDao = null;
    private Dao<Receipt, Long> mReceiptDao = null;
    private Dao<DeliveryInfo, Long> mDeliveryInfoDao = null;
    private Dao<ClaimedItem, Long> mClaimedItemDao = null;

    public DatabaseHelper(Context context) {
        // The null is the cursor factory, so the default one is used. The raw resource supplies
        // precomputed table configs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    /**
     * This is called when the database is first created. Usually you should call createTable
     * statements here to create the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Tables are created one after another. An SQLException stops the remaining creates and is
        // only printed, so the tables after the failing one are not created.
        try {
            TableUtils.createTable(connectionSource, Image.class);
            TableUtils.createTable(connectionSource, Brand.class);
            TableUtils.createTable(connectionSource, HomeCell.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Reward.class);
            TableUtils.createTable(connectionSource, Notification.class);
            TableUtils.createTable(connectionSource, StoreItem.class);
            TableUtils.createTable(connectionSource, Receipt.class);
            TableUtils.createTable(connectionSource, DeliveryInfo.class);
            TableUtils.createTable(connectionSource, ClaimedItem.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // With ignoreErrors true, a failing drop does not skip the remaining drops. onCreate below
        // still runs.
        try {
            TableUtils.dropTable(connectionSource, Image.class, true);
            TableUtils.dropTable(connectionSource, Brand.class, true);
            TableUtils.dropTable(connectionSource, HomeCell.class, true);
            TableUtils.dropTable(connectionSource, User.class, true);
            TableUtils.dropTable(connectionSource, Reward.class, true);
            TableUtils.dropTable(connectionSource, Notification.class, true);
            TableUtils.dropTable(connectionSource, StoreItem.class, true);
            TableUtils.dropTable(connectionSource, Receipt.class, true);
            TableUtils.dropTable(connectionSource, DeliveryInfo.class, true);
            TableUtils.dropTable(connectionSource, ClaimedItem.class, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Runs after the drops even if one threw, so the tables come back empty and any data must
        // be stored again.
        onCreate(db, connectionSource);
    }

    /**
     * Catches Throwable, so any failure, not only SQLException, is logged and the getter returns
     * null instead of throwing. The next call tries again because the field stays null.
     */
    public Dao<Brand, Long> getBrandDao() {
        if (null == mBrandDao) {
            try {
                mBrandDao = getDao(Brand.class);
            } catch (Throwable e) {
                Log.e("ERROR_LOG", "Could not load dao " + e.getMessage());
            }
        }
        return mBrandDao;
    }

    public Dao<HomeCell, Long> getHomeCellDao() {
        if (null == mHomeCellDao) {
            try {
                mHomeCellDao = getDao(HomeCell.class);
            } catch (Throwable e) {
                Log.e("ERROR_LOG", "Could not load dao " + e.getMessage());
            }
        }
        return mHomeCellDao;
    }

    public Dao<User, Long> getUserDao() {
        if (null == mUserDao) {
            try {
                mUserDao = getDao(User.class);
            } catch (Throwable e) {
                Log.e("ERROR_LOG", "Could not load dao " + e.getMessage());
            }
        }
        return mUserDao;
    }
    public Dao<Image, Long> getImageDao() {
        if (null == mImageDao) {
            try {
                mImageDao = getDao(Image.class);
            } catch (Throwable e) {
                Log.e("ERROR_LOG", "Could not load dao " + e.getMessage());
            }
        }
        return mImageDao;
    }

    public Dao<Reward, Long> getRewardDao() {
        if (null == mRewardDao) {
            try {
                mRewardDao = getDao(Reward.class);
            } catch (Throwable e) {
                Log.e("ERROR_LOG", "Could not load dao " + e.getMessage());
            }
        }
        return mRewardDao;
    }
    public Dao<Notification, Long> getNotificationDao() {
        if (null == mNotificationDao) {
            try {
                mNotificationDao = getDao(Notification.class);
            } catch (Throwable e) {
                Log.e("ERROR_LOG", "Could not load dao " + e.getMessage());
            }
        }
        return mNotificationDao;
    }

    /**
     * This getter and the three below catch only SQLException. Other exceptions propagate to the
     * caller, unlike in the getters above.
     */
    public Dao<StoreItem, Long> getStoreItemDao() {
        if (null == mStoreItemDao) {
            try {
                mStoreItemDao = getDao(StoreItem.class);
            } catch (SQLException e) {
                Log.e("ERROR_LOG", "Could not load dao: " + e.toString());
            }
        }


        return mStoreItemDao;
    }


    public Dao<Receipt, Long> getReceiptDao() {
        if (null == mReceiptDao) {
            try {
                mReceiptDao = getDao(Receipt.class);
            } catch (SQLException e) {
                Log.e("ERROR_LOG", "Could not load dao: " + e.toString());
            }
        }


        return mReceiptDao;
    }

    public Dao<DeliveryInfo, Long> getDeliveryInfoDao() {
        if (null == mDeliveryInfoDao) {
            try {
                mDeliveryInfoDao = getDao(DeliveryInfo.class);
            } catch (SQLException e) {
                Log.e("ERROR_LOG", "Could not load dao: " + e.toString());
            }
        }


        return mDeliveryInfoDao;
    }

    public Dao<ClaimedItem, Long> getClaimedItemDao() {
        if (mClaimedItemDao == null) {
            try {
                mClaimedItemDao = getDao(ClaimedItem.class);
            } catch (SQLException e) {
                Log.e("ERROR_LOG", "could not load dao: " + e.toString());
            }
        }


        return mClaimedItemDao;
    }
}
