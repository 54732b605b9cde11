/*
 * Sets whether Event lists are sorted oldest or newest first by creation time.
 */
package com.rennedor.casacomodo;

/**
 * お知らせ（Event）の並び順
 */
public enum EventOrder {
    Ascending,
    Descending
}
