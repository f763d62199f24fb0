package com.mivorio.dev672015.app766604;

/** How remote tracks are played: streamed from their location. */
public enum StreamingMode { STREAM }
