// Stand-in for the Fabric loader's EnvType: which side this launch is.
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
