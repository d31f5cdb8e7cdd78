/*
 * Persists objects under string keys as Java-serialized files in app-private storage, each save
 * replacing the key's earlier file, so values outlive the process; reads open the same file by key
 * and deserialize it.
 */
package com.ralnoria.accuratelypaste.tools;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

// 按键名保存对象：每个键一个应用私有文件，内容为Java序列化的对象，重启应用后仍在
public class BlockStorage {

    // 保存对象到键名对应的文件
    public static void saveObject(Context context, String key, Object object) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (Exception e) {
            // Failures are only printed, so the caller gets no sign that nothing was written.
            e.printStackTrace();
        }
    }

    // 读取键名对应的对象，未保存过或者无法读取时返回null
    public static Object getObject(Context context, String key) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(key))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
