/*
 * Stand-in for the device maker's scale library com.ixsalia.scale (not served by any registry): turns one
 * answer line of a scale into a ScaleCommandResponse. The answer is ASCII, e.g. "ST,GS,+  1.250kg"; its
 * weight is the first number in it, with its sign ("-0.500" is -0.5); a line with no number has no weight.
 */
package com.ixsalia.scale.command;

import com.ixsalia.scale.response.ScaleCommandResponse;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ScaleCommandFactory {

    private static final Pattern NUMBER = Pattern.compile("([+-]?)\\s*(\\d+(?:\\.\\d+)?)");

    public ScaleCommandResponse createResponse(byte[] line) {
        Matcher matcher = NUMBER.matcher(new String(line, StandardCharsets.US_ASCII));
        if (!matcher.find()) {
            return new ScaleCommandResponse(null);
        }
        double weight = Double.parseDouble(matcher.group(2));
        return new ScaleCommandResponse(matcher.group(1).equals("-") ? -weight : weight);
    }
}
