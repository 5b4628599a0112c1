/*
 * Models one display control command as a command letter plus a one-byte value and encodes it as
 * an ASCII line such as "ka 00 01" followed by CR. A value of 0xFF marks a read query, so the
 * one-argument constructor builds queries and the two-argument one builds writes. Control.Send
 * copies a Command, sends getBytes() and fills in the copy's state and value from the reply.
 * getCommand, getValue and getState then turn that result into readable labels.
 */
package com.zenviria.displaycontroltool;

import java.nio.charset.StandardCharsets;

public class Command
{
    /**
     * Outcome of sending a command. Every constructor except the copy constructor starts at
     * PENDING; Control.Send replaces it and turns a result still PENDING after all retries into
     * TIMEOUT.
     */
    public enum State {
        PENDING,
        ACKNOWLEDGED,
        ILLEGAL_COMMAND,
        UNKNOWN_COMMAND_DATA,
        TIMEOUT
    }
    
    /**
     * Protocol letters placed at index 1 of the encoded line. getCommand and getValue switch on
     * these, and the letters '1' to '4' also give the input number by subtracting 0x30.
     */
    public static final char CMD_POWER = 'a';
    public static final char CMD_PICTURE_MUTE = 'd';
    public static final char CMD_BACKLIGHT = 'h';
    public static final char CMD_CONTRAST = 'i';    
    public static final char CMD_BRIGHTNESS = 'j';
    public static final char CMD_SHARPNESS = 'k';
    public static final char CMD_ASPECT_RATIO = 'g';
    public static final char CMD_AUDIO_MUTE = 'e';
    public static final char CMD_AUDIO_SELECT = 'c';
    public static final char CMD_AUDIO_VOLUME = 'f';
    public static final char CMD_DISPLAY_MODE = 'b';
    public static final char CMD_P1_SEL = '1';
    public static final char CMD_P2_SEL = '2';
    public static final char CMD_P3_SEL = '3';
    public static final char CMD_P4_SEL = '4';
    public static final char CMD_PIP_SWAP = 'q';
    public static final char CMD_GAMMA = 'l';
    public static final char CMD_TEMPERATURE = 'm';
    public static final char CMD_COLOUR_EFFECT = 'n';
    public static final char CMD_PIP_TRANS = 'p';
    
    /**
     * Builds a read query (value 0xFF) for each of the 20 command letters, with new instances on
     * every call so callers can change them independently.
     */
    public static Command[] getAll()
    {
        return new Command[] {
            new Command(CMD_POWER),             new Command(CMD_PICTURE_MUTE),
            new Command(CMD_BACKLIGHT),         new Command(CMD_CONTRAST),
            new Command(CMD_BRIGHTNESS),        new Command(CMD_SHARPNESS),
            new Command(CMD_ASPECT_RATIO),      new Command(CMD_AUDIO_MUTE),
            new Command(CMD_AUDIO_SELECT),      new Command(CMD_AUDIO_VOLUME),
            new Command(CMD_DISPLAY_MODE),      
            new Command(CMD_P1_SEL),            new Command(CMD_P2_SEL),
            new Command(CMD_P3_SEL),            new Command(CMD_P4_SEL),
            new Command(CMD_PIP_SWAP),          new Command(CMD_GAMMA),
            new Command(CMD_TEMPERATURE),       new Command(CMD_COLOUR_EFFECT),
            new Command(CMD_PIP_TRANS)
        };
    }
    
    /**
     * Returns, without sending anything, write commands carrying default values for 19 letters. P2
     * to P4 are built without a value and are therefore read queries, and CMD_PIP_SWAP is not
     * included. For example, CMD_BACKLIGHT with 50 encodes as "kh 00 32".
     */
    public static Command[] setDefaults()
    {
        return new Command[] {
            new Command(CMD_POWER, 1),          new Command(CMD_PICTURE_MUTE, 0),
            new Command(CMD_BACKLIGHT, 50),     new Command(CMD_CONTRAST, 50),
            new Command(CMD_BRIGHTNESS, 50),    new Command(CMD_SHARPNESS, 2),
            new Command(CMD_ASPECT_RATIO, 0),   new Command(CMD_AUDIO_MUTE, 0),
            new Command(CMD_AUDIO_SELECT, 1),   new Command(CMD_AUDIO_VOLUME, 100),
            new Command(CMD_DISPLAY_MODE, 0),
            new Command(CMD_P1_SEL, 0),         new Command(CMD_P2_SEL),
            new Command(CMD_P3_SEL),            new Command(CMD_P4_SEL),
            new Command(CMD_GAMMA, 0),          new Command(CMD_TEMPERATURE, 4),
            new Command(CMD_COLOUR_EFFECT, 0),  new Command(CMD_PIP_TRANS, 0)
        };
    }
    
    /**
     * Appended by getBytes, and the byte at which Control.readAll stops reading a reply.
     */
    public static final byte CR = 13;  // 0x0D
    
    public char command;
    public int value;
    /**
     * Fixed at construction from whether value is 0xFF. Send overwriting value on an acknowledged
     * read leaves isRead true.
     */
    public boolean isRead;
    /**
     * A null state is reported by getState as CANCELLED.
     */
    public State state;
    
    /**
     * Copies all four fields, including isRead and state, so Send can modify its result without
     * touching the caller's command.
     */
    public Command(Command clone) {
        command = clone.command;
        value = clone.value;
        isRead = clone.isRead;
        state = clone.state;
    }
    
    /**
     * Parses the form produced by toString: the letter at index 1 and two hex digits at 6..7. For
     * example, "kj 00 64" gives 'j' and 100. Shorter strings or non-hex digits throw from charAt,
     * substring or parseInt.
     */
    public Command(String command) {
        this(command.charAt(1), Integer.parseInt(command.substring(6, 8), 16));
    }
    
    /**
     * isRead is derived here, so a write carrying 0xFF is treated exactly like a query.
     */
    public Command(char command, int value) {
        this.command = command;
        this.value = value;
        this.isRead = (0xFF == this.value);
        state = State.PENDING;
    }
    
    /**
     * Creates a read query by supplying the 0xFF value.
     */
    public Command(char command) {
        this(command, 0xFF);
    }
    
    /**
     * The switch covers every enum constant, so any non-null state returns inside it and only null
     * reaches "CANCELLED".
     */
    public String getState() {
        if (null != state) {
            switch (state) {
                case PENDING:               
                    return "PENDING";
                case ACKNOWLEDGED:          
                    return "ACKNOWLEDGED";
                case ILLEGAL_COMMAND:       
                    return "ILLEGAL COMMAND";
                case UNKNOWN_COMMAND_DATA:  
                    return "UNKNOWN COMMAND/DATA";
                case TIMEOUT:               
                    return "TIMEOUT";
            }
        }
        return "CANCELLED";
    }
    
    /**
     * Unrecognised letters give "Unknown". For '3' (0x33) the label number is 0x33 - 0x30 = 3,
     * giving "P3 Input Selection".
     */
    public String getCommand() {
        
        switch (command) {
            case CMD_POWER:         return "Power";
            case CMD_PICTURE_MUTE:  return "Disable Picture";
            case CMD_BACKLIGHT:     return "Backlight";
            case CMD_CONTRAST:      return "Contrast";
            case CMD_BRIGHTNESS:    return "Brightness";
            case CMD_SHARPNESS:     return "Sharpness";
            case CMD_ASPECT_RATIO:  return "Aspect Ratio";
            case CMD_AUDIO_MUTE:    return "Audio Mute";
            case CMD_AUDIO_SELECT:  return "Audio Selection";
            case CMD_AUDIO_VOLUME:  return "Audio Volume";
            case CMD_DISPLAY_MODE:  return "Display Mode";
            case CMD_P1_SEL:
            case CMD_P2_SEL:
            case CMD_P3_SEL:
            case CMD_P4_SEL:        return String.format("P%d Input Selection", command - 0x30);
            case CMD_PIP_SWAP:      return "Input Fast Switch";
            case CMD_GAMMA:         return "Gamma";
            case CMD_TEMPERATURE:   return "Colour Temperature";
            case CMD_COLOUR_EFFECT: return "Colour Effect";
            case CMD_PIP_TRANS:     return "PIP Transparency";
            default:                return "Unknown";
        }
    }
    
    /**
     * Maps the numeric value to a per-command label. A value outside a command's table, including
     * the 0xFF of an unanswered read query, reaches a break and falls through to "Unknown".
     * Numeric settings such as backlight or volume are printed in decimal, so 50 gives "50".
     */
    public String getValue() {
        
        switch (command) {
            case CMD_POWER:
            case CMD_PICTURE_MUTE:
            case CMD_AUDIO_MUTE:
                if (this.value == 0) {
                    return "Off";
                } else if (value == 1) {
                    return "On";
                }
                break;
            case CMD_BACKLIGHT:
            case CMD_CONTRAST:
            case CMD_BRIGHTNESS:
            case CMD_SHARPNESS:
            case CMD_AUDIO_VOLUME:
            case CMD_PIP_TRANS:
                return String.valueOf(value);
            case CMD_ASPECT_RATIO:
                if (value == 0) {
                    return "Full";
                } else if (value == 1) {
                    return "16:9";
                } else if (value == 2) {
                    return "4:3";
                } else if (value == 3) {
                    return "5:4";
                } else if (value == 4) {
                    return "1:1";
                }
                break;
            case CMD_AUDIO_SELECT:
                if (value >= 1 && value <= 4) {
                    return String.format("P%s", value);
                }
                // Out-of-range audio selections are shown as the raw number
                return String.valueOf(value);
            case CMD_DISPLAY_MODE:
                if (value == 0) {
                    return "1P";
                } else if (value == 1) {
                    return "2P L+R";
                } else if (value == 2) {
                    return "2P T+B";
                } else if (value == 3) {
                    return "2P PIP";
                } else if (value == 4) {
                    return "4P";
                }
                break;
            case CMD_P1_SEL:
            case CMD_P2_SEL:
            case CMD_P3_SEL:
            case CMD_P4_SEL:
                // Value 0 is shown as DP and values 1 to 4 as HDMI1 to HDMI4; for example, 2 gives
                // "HDMI2".
                if (0 == value) {
                    return "DP";
                } else if ((value >= 1) && (value <= 4)) {
                    return String.format("HDMI%d", value);
                }
                break;
            case CMD_PIP_SWAP:
                // Shown as "Toggled" whatever the value.
                return "Toggled";
            case CMD_GAMMA:
                if (value == 0) {
                    return "Off";
                } else if (value == 1) {
                    return "1.8";
                } else if (value == 2) {
                    return "2.0";
                } else if (value == 3) {
                    return "2.1";
                } else if (value == 4) {
                    return "2.2";
                }
                break;
            case CMD_TEMPERATURE:
                if (value == 0) {
                    return "9300";
                } else if (value == 1) {
                    return "7500";
                } else if (value == 2) {
                    return "6500";
                } else if (value == 3) {
                    return "5800";
                } else if (value == 4) {
                    return "sRGB";
                } else if (value == 5) {
                    return "USER";
                }
                break;
                
            case CMD_COLOUR_EFFECT:
                if (value == 0) {
                    return "Standard";
                } else if (value == 1) {
                    return "Game";
                } else if (value == 2) {
                    return "Movie";
                } else if (value == 3) {
                    return "Photo";
                } else if (value == 4) {
                    return "Vivid";
                } else if (value == 5) {
                    return "USER";
                }
                break;
        }
        return "Unknown";
    }
    
    @Override
    public String toString() {
        // The format is 'k', the letter, " 00 ", then the value as two lowercase hex digits; for
        // example, 'f' with 100 gives "kf 00 64". Send and the String constructor rely on the
        // value sitting at indices 6..7, which holds only for values 0 to 0xFF.
        return String.format("k%s 00 %02x", command, value);
    }
    
    /**
     * Encodes toString as US-ASCII and appends CR, giving 9 bytes for any value from 0 to 0xFF.
     */
    public byte[] getBytes() {
        byte[] text = toString().getBytes(StandardCharsets.US_ASCII);
        byte[] bytes = new byte[text.length + 1];
        
        System.arraycopy(text, 0, bytes, 0, text.length);
        bytes[bytes.length - 1] = CR;
        
        return bytes;
    }
}
