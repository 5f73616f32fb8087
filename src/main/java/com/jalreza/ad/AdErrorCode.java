package com.jalreza.ad;

/**
 * {@link AdListener#onError}のエラー種別
 */
public enum AdErrorCode {
}
