package com.misaza.songbook.activities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class DownloadTest extends AppTestCase {
    @Test
    public void firstStartDownloadsAndListsTheSongBook() {
        MainActivity main = startMain();
        assertEquals("All Hymns", title(main));
        assertEquals(Arrays.asList("1 Morning Light", "2 Evening Prayer", "3 River of Mercy", "4 Morning Star",
                "5 Quiet Harbor", "6 Light of Grace"), rows(main));
    }
}
