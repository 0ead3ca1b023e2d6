// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {
}
