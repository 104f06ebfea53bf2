/*
 * Pairs an operation status with the affected cosmetic id; status must not be null, while
 * cosmeticId is not checked and may be null.
 */
package gg.ixleza.cosmetic.api.model;

import java.util.Objects;

/** 集中描述购买、装备等尝试操作的执行结果。 */
public record CosmeticOperationResult(OperationStatus status, String cosmeticId) {
    public CosmeticOperationResult {
        Objects.requireNonNull(status, "status");
    }

    public boolean successful() {
        return status == OperationStatus.SUCCESS;
    }

    public static CosmeticOperationResult success(String cosmeticId) {
        return new CosmeticOperationResult(OperationStatus.SUCCESS, cosmeticId);
    }
}
