// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
