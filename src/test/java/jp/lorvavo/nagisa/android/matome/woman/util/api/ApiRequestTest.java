/*
 * Checks how ApiRequest parses a zipped response. parse() writes each text as one zip entry in
 * memory and hands the bytes to parseNetworkResponse, so the result list follows entry order. Any
 * entry that is not a JSON array makes the whole response fail.
 */
package jp.lorvavo.nagisa.android.matome.woman.util.api;

import static org.junit.Assert.*;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Test;

public class ApiRequestTest extends jp.lorvavo.nagisa.android.matome.woman.AppTestCase {

    /** parseNetworkResponse of a zip with one entry a text. */
    static Response<List<JSONArray>> parse(String... texts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < texts.length; i++) {
            // The entries are written in argument order, and the asserts read the result by that
            // same index.
            zip.putNextEntry(new ZipEntry("part" + i + ".json"));
            zip.write(texts[i].getBytes("UTF-8"));
            zip.closeEntry();
        }
        zip.close();
        // The request is never sent; only parseNetworkResponse is called on it.
        return new ApiRequest(0, "http://localhost/", null, null).parseNetworkResponse(
                new NetworkResponse(bytes.toByteArray()));
    }

    @Test
    public void eachZipEntryIsOneArrayAndABrokenOneFailsAll() throws Exception {
        // The first text spans two lines but is still one array of two objects, so parsing does
        // not go line by line.
        Response<List<JSONArray>> ok = parse("[{\"id\":1},\n{\"id\":2}]", "[3]");
        assertTrue(ok.isSuccess());
        assertEquals(2, ok.result.size());
        assertEquals(2, ok.result.get(0).getJSONObject(1).getInt("id"));
        assertEquals(3, ok.result.get(1).getInt(0));
        // The first entry alone is valid, yet the broken second one makes the whole response
        // unsuccessful.
        assertFalse(parse("[1]", "[2, broken").isSuccess());
    }
}
