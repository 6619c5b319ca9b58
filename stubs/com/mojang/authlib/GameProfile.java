package com.mojang.authlib;

/** Stand-in for authlib's GameProfile. With no sign-in service, the name is all it holds. */
public record GameProfile(String name) {
    public String getName() {
        return name;
    }
}
