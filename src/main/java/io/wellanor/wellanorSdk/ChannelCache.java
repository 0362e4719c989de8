/*
 * Stores channels as JSON files, one per channel id, and reads them back by id. put writes each
 * channel in a list, and get parses one file. Both hold a lock shared by every instance, so
 * separate ChannelCache objects never interleave a write with a read. get returns null for a null
 * id, a missing file, an I/O error or JSON that Gson cannot parse, so callers treat null as a
 * cache miss.
 */
package io.wellanor.wellanorSdk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.List;

/**
 * The channel cache: one Gson file per channel under the app's cache directory.
 */
final class ChannelCache {

    /**
     * Static, so it is shared across instances; EventDispatcher builds a new ChannelCache for each
     * lookup, and only a shared lock orders those against each other.
     */
    private static final Object LOCK = new Object();

    private final File mDirectory;
    private final Gson mGson = new Gson();

    ChannelCache(Context context) {
        mDirectory = new File(context.getCacheDir(), "wellanor_channels");
    }

    void put(List<WellaNorChannel> channels) throws IOException {
        synchronized (LOCK) {
            // mkdirs is tried only when the directory is absent, and a failure throws before any
            // file is written.
            if (!mDirectory.isDirectory() && !mDirectory.mkdirs()) {
                throw new IOException("Cannot create " + mDirectory);
            }
            for (WellaNorChannel channel : channels) {
                // A channel already cached under the same id is overwritten. An exception while
                // writing one channel ends the loop, and the channels before it stay written.
                Writer writer = new OutputStreamWriter(new FileOutputStream(file(channel.id)), "UTF-8");
                try {
                    mGson.toJson(channel, writer);
                } finally {
                    writer.close();
                }
            }
        }
    }

    WellaNorChannel get(String channelId) {
        if (channelId == null) {
            return null;
        }
        synchronized (LOCK) {
            File file = file(channelId);
            if (!file.isFile()) {
                return null;
            }
            try {
                Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try {
                    return mGson.fromJson(reader, WellaNorChannel.class);
                } finally {
                    reader.close();
                }
            } catch (IOException | JsonParseException e) {
                return null;
            }
        }
    }

    private File file(String channelId) {
        try {
            // The id is URL-encoded so a '/' in it becomes %2F and the id stays a single file
            // name: "a/b" maps to a%2Fb.json.
            return new File(mDirectory, URLEncoder.encode(channelId, "UTF-8") + ".json");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch exists only to satisfy the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
