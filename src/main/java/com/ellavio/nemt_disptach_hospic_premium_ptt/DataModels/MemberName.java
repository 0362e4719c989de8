/*
 * Keeps a real_name and a voice_name, set once in the constructor and exposed through getters
 * without setters.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels;

public class MemberName {

    private String real_name;
    private String voice_name;

    public MemberName(String real_name, String voice_name) {
        this.real_name = real_name;
        this.voice_name = voice_name;
    }

    public String getReal_name() {
        return real_name;
    }

    public String getVoice_name() {
        return voice_name;
    }
}
