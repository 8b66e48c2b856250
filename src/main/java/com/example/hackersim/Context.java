package com.example.hackersim;

/**
 * Minimal Android Context stub for desktop JVM.
 */
public class Context {}
