package com.misaza.songbook.activities;

import org.junit.Test;

/** The README's start: opens the launcher activity as Android would and prints what its screen shows. */
public class Start extends AppTestCase {
    @Test
    public void start() {
        MainActivity main = startMain();
        System.out.println("== " + title(main) + " ==");
        for (String row : rows(main))
            System.out.println(row);
    }
}
