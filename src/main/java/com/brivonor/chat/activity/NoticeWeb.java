/*
 * Fills in the title and page-address extras that WebContents reads, built from the post's board
 * and id, then lets WebContents load the page.
 */
package com.brivonor.chat.activity;

import android.content.Intent;
import android.os.Bundle;

import com.brivonor.chat.R;

/**
 * One board post, named by the "bo_table" and "wr_id" extras, as the server's web page.
 */
public class NoticeWeb extends WebContents {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The extras must be on the intent before super.onCreate, since WebContents reads them
        // there.
        intent.putExtra("goTitle", getString(R.string.title_notice));
        intent.putExtra("goUrl", "https://app.chatservice.example/chat/web_g5_one.php?bo_table="
                + intent.getStringExtra("bo_table") + "&wr_id=" + intent.getStringExtra("wr_id"));
        super.onCreate(savedInstanceState);
    }
}
