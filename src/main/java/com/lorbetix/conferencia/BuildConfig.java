package com.lorbetix.conferencia;

public final class BuildConfig {
}
