/*
 * Checks the command URL for the firmware version and the parsing of '&'-prefixed hex answer
 * frames into group, command, length and data, including the system status view of a frame.
 */
package com.privomex.jetcam2.HttpApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpApiFrameTest {

    @Test
    public void firmwareVersionRequestAndAnswer() {
        assertEquals(HttpRequest.HOST_URL + "820500", HttpRequestCommand.getDeviceFirmwareVersionUrl());
        assertTrue(HttpRequest.HOST_URL.endsWith("/do/JET_DVR_CMD_LIST/"));

        HttpResponse res = new HttpResponse("&0205090130312E30312E3136");
        assertEquals("02", res.getGroupId());
        assertEquals("05", res.getCommandId());
        assertEquals(9, res.getDataLength());
        assertTrue(res.isRequestValid());
        // Copies data entries 1 to 8 into a new list and leaves out entry 0 before the hex pairs
        // are turned into text.
        ArrayList<String> version = new ArrayList<>(res.getData().subList(1, 9));
        assertEquals("01.01.16", HttpResponse.convertHexAsciiToString(version));
    }

    @Test
    public void statusAnswerGivesModeAndIssue() {
        HttpResponseSystem status = new HttpResponseSystem("&010103011100");
        assertTrue(status.isRequestValid());
        assertEquals("11", status.getMode());
        assertFalse(status.isIssueHappening());
        assertTrue(new HttpResponseSystem("&010103010305").isErrorHappening(HttpResponseSystem.TYPE_CAMERA));
    }

    @Test
    public void frameWithWrongLengthKeepsNoData() {
        // Same first three byte pairs as the valid status frame above, but with one data pair
        // instead of three, so no data list is kept and the frame is invalid.
        HttpResponse res = new HttpResponse("&01010301");
        assertNull(res.getData());
        assertFalse(res.isRequestValid());
    }
}
