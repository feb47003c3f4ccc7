/*
 * Checks the bridge calls the page makes into glAuth and glJS. These cover a JSON call whose
 * answer or error goes to page callbacks named in the call, the conversion of a query string into
 * a JSON request, and the stored session values, file-backed values and device record. Common.pk
 * and Common.ps are static fields set directly, so their values carry over between tests.
 */
package com.quarilor.persianonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

public class PageCallsTest extends AppTestBase {

    @Test
    public void jsonCallHandsTheAnswerToOnSuccessAndAnErrorToOnError() throws Exception {
        host.launch();
        String out = runUntil("glAuth.jsonCall ?f=list&id=7 onList onListError", "onList(");
        // The expected reply holds the query fields plus the action taken from f, an appVersion, a
        // deviceType and an appName.
        assertTrue(out.contains("glWebView: javascript:onList({\"resp\":{\"f\":\"list\",\"id\":\"7\",\"action\":\"list\","
                + "\"appVersion\":\"7.1\",\"deviceType\":5,\"appName\":\"GLWizAndroidMobile\"}})"));

        // A wrong password makes the reply an error, which goes to the error callback instead of
        // onList.
        Common.ps = "not-the-password";
        out = runUntil("glAuth.jsonCall ?f=list&id=7 onList onListError", "onListError(");
        assertTrue(out.contains("glWebView: javascript:onListError({\"Error\":\"Invalid API keys\"})"));

        // With host.backend.emptyAnswer at 204, the error callback receives the status text "204
        // No Content" with a trailing newline as its Error.
        host.backend.emptyAnswer = 204;
        out = runUntil("glAuth.jsonCall ?f=list&id=7 onList onListError", "onListError(");
        assertTrue(out.contains("onListError({\"Error\":\"204 No Content\\n\"})"));
    }

    @Test
    public void queryBecomesJsonWithTheKeysAndItsAction() throws Exception {
        Common.pk = "key";
        Common.ps = "pass";
        // Trace: f=list gives action "list", and because f is present, APIKey and pw come from
        // Common.pk and Common.ps. "flag" without "=" maps to an empty string, and "a=b=c" keeps
        // only "b", the part between the first and second "=".
        JSONObject json = Common.getJSONFromQuery("page.html?f=list&id=7&flag&a=b=c");
        assertEquals("list", json.getString("action"));
        assertEquals("key", json.getString("APIKey"));
        assertEquals("pass", json.getString("pw"));
        assertEquals("", json.getString("flag"));
        assertEquals("b", json.getString("a"));
        // Without f there is no action, and no API fields are added.
        assertTrue(!Common.getJSONFromQuery("id=7").has("APIKey"));
    }

    @Test
    public void pageStoresSessionValuesFilesAndTheDevice() throws Exception {
        host.launch();
        run("glAuth.setSess user ali");
        assertTrue(run("glAuth.getSess user").contains("= ali\n"));
        run("glAuth.delSess user");
        assertTrue(run("glAuth.getSess user").contains("= \n"));

        glAuth auth = (glAuth) shadowOf(host.page()).getJavascriptInterface("glAuth");
        // getCoo gives the stored text with its line breaks removed, while getCooText gives each
        // line followed by a newline.
        auth.setCoo("notes", "line one\nline two");
        assertEquals("line oneline two", auth.getCoo("notes"));
        assertEquals("line one\nline two\n", auth.getCooText("notes"));
        assertTrue(run("glJS.getCoo notes").contains("= line oneline two\n"));
        run("glJS.setCoo notes replaced");
        assertEquals("replaced", auth.getCoo("notes"));
        run("glAuth.delCoo notes");
        assertEquals("", auth.getCoo("notes"));

        run("glAuth.setDevice {\"deviceID\":\"7\"}");
        assertTrue(run("glAuth.getDevice").contains("= {\"deviceID\":\"7\"}\n"));
        // The image root is the backend URL with /web appended.
        assertEquals(host.backendURL + "/web", auth.getImgRoot());
    }
}
