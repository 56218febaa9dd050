/*
 * Stand-in for the device maker's scale library com.ixsalia.scale (not served by any registry): one answer
 * of the scale, with the weight it gave (null when it gave none).
 */
package com.ixsalia.scale.response;

public class ScaleCommandResponse {

    private final Double weight;

    public ScaleCommandResponse(Double weight) {
        this.weight = weight;
    }

    public Double getWeight() {
        return weight;
    }
}
