package com.cyrotro.picplaypost.ui;

/**
 * The Giphy picker. An empty skeleton for now: the Giphy/YouTube developer writes it.
 */
public class GiphyActivity extends PPPBaseActivity {
}
