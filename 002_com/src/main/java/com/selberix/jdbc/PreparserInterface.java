package com.selberix.jdbc;

/**
 * The base of the instance-style preparser (Preparser). Nothing calls members through it, so it
 * declares none.
 */
public abstract class PreparserInterface {
}
