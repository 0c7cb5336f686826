/*
 * Checks stored devices against a remote service, one at a time, on a single background thread.
 * addCheck appends a DevItem to a list guarded by queueLock, starts the worker if none is alive,
 * and wakes it through monitor. run takes items from the head in order, posts the device ID as
 * JSON for items not yet checked, and saves the outcome through DBHelper. While the list is empty
 * the worker waits on monitor, and it ends only when interrupted.
 */
package com.vs98.tsapp.manager;

import android.util.Log;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest;
import com.vs98.tsapp.bean.AllowBean;
import com.vs98.tsapp.bean.CheckBean;
import com.vs98.tsapp.db.DBHelper;
import com.vs98.tsapp.db.DevItem;
import com.vs98.tsapp.others.MyAppLication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.entity.StringEntity;

public class DevCheckManager implements Runnable {

    private static final String TAG = DevCheckManager.class.getSimpleName();
    /**
     * Eager singleton; the private constructor leaves getInstance as the only way to reach it.
     */
    private static DevCheckManager instance = new DevCheckManager();
    /**
     * First-in, first-out list shared by callers of addCheck and the worker; every add and remove
     * happens while queueLock is held.
     */
    private List<DevItem> queue = new ArrayList<DevItem>();
    private ReentrantLock queueLock = new ReentrantLock();
    /**
     * Used only to park the idle worker and wake it; it guards no data.
     */
    private Object monitor = new Object();
    private Thread worker;

    private DevCheckManager() {
    }


    public static DevCheckManager getInstance() {
        return instance;
    }

    public void addCheck(DevItem device){
        startCheck(device);
    }
    private void startCheck(DevItem device) {
        // 加锁保证队列安全
        queueLock.lock();
        queue.add(device);
        queueLock.unlock();

        // A worker that has returned, which happens only after an interrupt, is replaced by a new
        // thread; the notify below wakes a worker that is already waiting.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this);
            worker.start();
        }
        synchronized (monitor) {
            monitor.notify();
        }
    }



    @Override
    public void run() {
        // status becomes false only right before the loop is left, when the wait is interrupted.
        boolean status = true;
        HttpUtils httpUtils = new HttpUtils();
        while (status) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            queueLock.lock();
            // The lock is released before waiting on monitor, so addCheck can add items while the
            // worker sleeps.
            if (queue.isEmpty()) {
                queueLock.unlock();
                synchronized (monitor) {
                    try {
                        // A device added since the check above has already notified: no wait then.
                        if (queue.isEmpty())
                            monitor.wait();
                    } catch (InterruptedException e) {
                        status = false;
                        break;
                    }
                }
                // Check the queue again after waking up
                continue;
            }
            // remove(0) takes the oldest item, so devices are checked in the order they were
            // added.
            DevItem devItem = queue.remove(0);
            // 释放锁
            queueLock.unlock();
            try {
                httpUtils.configCurrentHttpCacheExpiry(10*1000);
                RequestParams params = new RequestParams();
                Gson gson = new Gson();
                // The request body carries a one-element cloudid list holding this device's ID.
                CheckBean checkBean = new CheckBean();
                List<String> list = new ArrayList<>();
                list.add(devItem.getDevID());
                checkBean.setCloudid(list);
                String entity = gson.toJson(checkBean);
                params.setBodyEntity(new StringEntity(entity));
                if (!devItem.isChecked()) {
                    ResponseStream stream = httpUtils.sendSync(HttpRequest.HttpMethod.POST, "https://service.example/api/check",params);
                    String json = stream.readString();
                    Gson gson1 = new Gson();
                    // 解析服务器返回的检查结果
                    AllowBean item = gson1.fromJson(json, AllowBean.class);
                    if (item != null) {
                        // Result 0 is the only handled value; any other result is only logged and
                        // the row is not saved, so it stays unchecked.
                        switch (item.getResult()){
                            case 0:
                                List<String> illegal = item.getIllegal();
                                // 相同id未锁定的设备锁定
                                if (illegal != null) {
                                    // The device is marked not allowed with -1 when its ID appears
                                    // in the illegal list, and is saved as checked in either case.
                                    for (String tips : illegal) {
                                        if (tips.equals(devItem.getDevID())){
                                            devItem.setIsAllow(-1);
                                        }
                                    }
                                }
                                // 标记为已检查
                                devItem.setChecked(true);
                                try {
                                    DBHelper.getInstance(MyAppLication.getAppContext()).saveOrUpdate(devItem);
                                }  catch (DbException e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                Log.e(TAG, "run:  Check API params Exception");
                                break;
                        }
                        Log.i(TAG, "run: devItem "+devItem.getDevID()+"_____"+item.toString());
                    }
                } else {
                    // An already checked device is skipped
                    continue;
                }
            } catch (HttpException e) {
                Log.e(TAG, "run: " + devItem + "\n HttpException: "+ e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "run: " + devItem + "\n IOException: "+ e.getMessage());
            }
        }
    }
}
