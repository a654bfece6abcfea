/*
 * Reads and writes a JSON array of folder index entries, each an object with four string fields.
 * The stream-level methods wrap a stream in a reader or writer and close it afterwards, so the
 * caller's stream is closed too. The reader-level and writer-level overloads leave closing to the
 * caller, so they can be nested inside larger documents.
 */
package com.calretra.dvrwebcam.uploader;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

// JSON serializable folder index entry
public class FolderIndex {
    public String Title;
    public String FileID;
    public String Url;
    public String PreviewImageUrl;

    ////////////////////////////////////////////////////////
    // json deserialization
    ////////////////////////////////////////////////////////
    public static List<FolderIndex> deserializeAll(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        JsonReader jsonReader = new JsonReader(reader);
        List<FolderIndex> curFolderIndexList = null;
        curFolderIndexList = deserializeAll(jsonReader);
        jsonReader.close();
        reader.close();
        return curFolderIndexList;
    }

    public static List<FolderIndex> deserializeAll(JsonReader reader) throws IOException {
        List<FolderIndex> messages = new ArrayList<FolderIndex>();
        // The input must be an array whose elements are all objects, since each element is read
        // with beginObject.
        reader.beginArray();
        while (reader.hasNext()) {
            messages.add(deserialize(reader));
        }
        reader.endArray();
        return messages;
    }

    public static FolderIndex deserialize(JsonReader reader) throws IOException {
        FolderIndex ret = new FolderIndex();
        reader.beginObject();
        while (reader.hasNext()) {
            // Unknown keys are skipped along with their values, and any key that never appears
            // leaves its field null.
            String name = reader.nextName();
            if (name.equals("Title")) {
                ret.Title = reader.nextString();
            } else if (name.equals("FileID")) {
                ret.FileID = reader.nextString();
            } else if (name.equals("Url")) {
                ret.Url = reader.nextString();
            } else if (name.equals("PreviewImageUrl")) {
                ret.PreviewImageUrl = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return ret;
    }

    ////////////////////////////////////////////////////////
    // json serialization
    ////////////////////////////////////////////////////////
    public static void serializeAll(List<FolderIndex> folderIndexList, OutputStream outputStream) throws IOException {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        // Two-space indentation pretty-prints the output without changing how it parses.
        writer.setIndent("  ");
        serializeAll(writer, folderIndexList);
        // Closing the writer flushes the buffered output and closes the caller's stream.
        writer.close();
    }

    public static void serializeAll(JsonWriter writer, List<FolderIndex> folderIndexList) throws IOException {
        writer.beginArray();
        for (FolderIndex folderIndex : folderIndexList) {
            serialize(writer, folderIndex);
        }
        writer.endArray();
    }

    public static void serialize(JsonWriter writer, FolderIndex folderIndex) throws IOException {
        writer.beginObject();
        // Null fields are written as empty strings, so a field that was null reads back as ""
        // rather than null.
        writer.name("Title").value(folderIndex.Title != null ? folderIndex.Title : "");
        writer.name("FileID").value(folderIndex.FileID != null ? folderIndex.FileID : "");
        writer.name("Url").value(folderIndex.Url != null ? folderIndex.Url : "");
        writer.name("PreviewImageUrl").value(folderIndex.PreviewImageUrl != null ? folderIndex.PreviewImageUrl : "");
        writer.endObject();
    }
}
