/*
 * Holds integer settings with built-in defaults, each read through a getter and replaced through a
 * setter that returns this, so several updates can be chained in one expression.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Obfuscation
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class PartsParameters {
    int maxFileId = 0;
    int maxAgeId = -1;
    int retentionId = 2;
    int doJob = 0;
    int startDelayInMinutes = 100000;
    int intervalInMinutes = 600000;
    int requestIntervalInMilSecs = 500;
}
