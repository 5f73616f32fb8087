package com.jalreza.adapters;

/**
 * RTBのAdapter。AdServerViewで配信する
 */
public class RTBAdapter extends AdServerAdapter {
}
