/*
 * Groups settings for a message: source and target URLs, an action name, a size, a scheduled time
 * of day and a start and end date kept as strings; objects come from Lombok's builder or chained
 * setters.
 */
package com.velmerix.client;

import com.yworks.util.annotation.Obfuscation;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
@Builder
@Obfuscation
public class MessageSettings {
    private Long id;
    private String name;
    private String sourceUrl;
    private String targetUrl;
    private String actionName;
    private Integer width;
    private Integer height;
    /**
     * The builder fills in 13:00:00 when hour, minute and second are not given.
     */
    @Builder.Default
    private Integer scheduledHour = 13;
    @Builder.Default
    private Integer scheduledMinute = 0;
    @Builder.Default
    private Integer scheduledSecond = 0;
    /**
     * The builder uses 1024 unless a value is set.
     */
    @Builder.Default
    private Integer contentRange = 1024;
    private LocalDateTime messageTime;
    private String startDate;
    private String endDate;
    private String normalWindowSourceUrl;
}
