// Stand-in for Fabric Loader's environment type (see README: stand-ins).
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
