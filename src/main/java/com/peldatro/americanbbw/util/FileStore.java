/*
 * Keeps small text blobs in the app's private files directory, one file per key named key +
 * ".txt", and offers wrappers that build keys from a prefix plus the own user token or a username.
 * A write started on the main thread is moved to a new thread; off it, the write runs in place.
 * writeFile and updateField share the class lock, and saveStateCountyAsync takes the same lock, so
 * a read-change-write of one JSON field cannot interleave with another write. readFile takes no
 * lock and answers "" for a missing or unreadable file.
 */
package com.peldatro.americanbbw.util;

import android.os.Looper;
import android.text.TextUtils;

import com.peldatro.americanbbw.exApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class FileStore
{
    /**
     * Single worker thread; getExecutor rebuilds it if the field is ever null.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ExecutorService getExecutor()
    {
        if (executor == null)
        {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    public static void saveOwnPublic(String data)
    {
        // The prefix becomes "images_public_" because openFileInput rejects names that hold a path
        // separator. With token t, the file is images_public_t.txt in the files directory.
        String key = "images/public/".replaceAll("/","_") + exApplication.userToken;
        FileStore.writeFileAsync(key,data);
    }

    public static void savePublic(String data, String username)
    {
        String key = "images/public/".replaceAll("/","_") + username;
        FileStore.writeFileAsync(key,data);
    }

    public static void saveStateCountyAsync(final String st, final String cn, final String username)
    {
        // This file is keyed by the bare username with no prefix, unlike the image files.
        final String key = username;
        // Always starts a new thread, whichever thread calls it. An empty or missing file or
        // unparsable JSON leaves the file unchanged.
        Thread th = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Read, change and write back under the lock updateField and writeFile take, so no
                // other field change on the file is lost.
                synchronized (FileStore.class)
                {
                    String json = FileStore.readFile(key);
                    if (!TextUtils.isEmpty(json))
                    {
                        try
                        {
                            JSONObject obj = new JSONObject(json);

                            obj.put("Stt", st);
                            obj.put("Cty", cn);

                            // This runs off the main thread, so writeFileAsync writes at once on
                            // this thread, still inside the lock, which Java lets the same thread
                            // take again.
                            FileStore.writeFileAsync(key,obj.toString());
                        }
                        catch (JSONException e){}
                    }
                }
            }
        });
        th.start();
    }

    public static String readChatHistory()
    {
        // The file read here is chat_history.txt.
        String key = "chat_history";
        return FileStore.readFile(key);
    }

    public static void saveOwnPrivate(String data)
    {
        String key = "images/private/".replaceAll("/","_") + exApplication.userToken;
        FileStore.writeFileAsync(key,data);
    }

    public static void savePrivate(String data, String username)
    {
        String key = "images/private/".replaceAll("/","_") + username;
        FileStore.writeFileAsync(key,data);
    }

    public static void updateFieldAsync(final String key, final String field, final String value)
    {
        // Only the main thread hands the work to a new thread; any other caller runs updateField
        // and its write before returning.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            Thread th = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    FileStore.updateField(key, field, value);
                }
            });
            th.start();
        }
        else
        {
            updateField(key, field, value);
        }
    }

    public static String readOwnPublic()
    {
        String key = "images/public/".replaceAll("/","_") + exApplication.userToken;
        return FileStore.readFile(key);
    }

    public static String readPublicData(String username)
    {
        String key = "images/public/".replaceAll("/","_") + username;
        return FileStore.readFile(key);
    }

    public static void writeFileAsync(final String key, final String data)
    {
        // On the main thread the write is detached and the call returns before the file changes;
        // elsewhere it blocks until written. Writes started from the main thread each get their
        // own thread, so their order depends only on which thread takes the lock first.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            Thread th = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    FileStore.writeFile(key, data);
                }
            });
            th.start();
        }
        else
        {
            writeFile(key, data);
        }
    }

    public static String readOwnPrivate()
    {
        String key = "images/private/".replaceAll("/","_") + exApplication.userToken;
        return FileStore.readFile(key);
    }

    public static String readPrivateData(String username)
    {
        String key = "images/private/".replaceAll("/","_") + username;
        return FileStore.readFile(key);
    }

    /**
     * Reads the file, changes one field and writes it back. A missing key, an empty file or
     * unparsable content leaves the file untouched. The class lock keeps a concurrent change of the
     * same file from being lost.
     */
    private static synchronized void updateField(String key, String field, String value)
    {
        String json = readFile(key);
        if (!TextUtils.isEmpty(json))
        {
            try
            {
                JSONObject obj = new JSONObject(json);
                obj.put(field, value);
                // updateField only runs off the main thread, so this writes directly while the
                // class lock is still held.
                FileStore.writeFileAsync(key, obj.toString());
            }
            catch (JSONException e){}
        }
    }

    public static String readFile(String key)
    {
        String result = "";
        try
        {
            // A missing file raises FileNotFoundException, which is an IOException, so the method
            // returns "".
            InputStream inputStream = exApplication.appContext.openFileInput(key + ".txt");

            if ( inputStream != null )
            {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine drops line breaks, so a multi-line file comes back with its lines
                // joined and nothing between them.
                while ( (receiveString = bufferedReader.readLine()) != null )
                {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                result = stringBuilder.toString();
            }
        }
        catch (IOException e)
        {
        }
        // The caller cannot tell a missing, unreadable or empty file apart: each gives "".
        return result;
    }

    private static synchronized void writeFile(String key, String data)
    {
        File myDir = exApplication.appContext.getFilesDir();
        File file = new File (myDir, key + ".txt");
        try
        {
            // Replaces the whole file rather than appending. getBytes uses the platform default
            // charset, the same one readFile's reader decodes with. An IOException drops the write
            // with no signal to the caller.
            FileOutputStream fos = new FileOutputStream(file.getPath());
            fos.write(data.getBytes());
            fos.flush();
            fos.close();
        }
        catch (IOException e)
        {
        }
    }
}
