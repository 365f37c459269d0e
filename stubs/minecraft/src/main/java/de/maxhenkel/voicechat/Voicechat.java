// Stand-in for Simple Voice Chat's main class: SERVER holds the voice server's lifecycle hooks.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.voice.server.ServerVoiceEvents;

public class Voicechat {
    public static final ServerVoiceEvents SERVER = new ServerVoiceEvents();
}
