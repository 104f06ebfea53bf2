/*
 * Status codes carried by CosmeticOperationResult; only SUCCESS makes successful() return true.
 */
package gg.ixleza.cosmetic.api.model;

/** 时装操作的结构化结果。 */
public enum OperationStatus {
    SUCCESS,
    INVALID_REQUEST,
    COSMETIC_NOT_FOUND,
    ALREADY_OWNED,
    NOT_OWNED,
    ALREADY_SELECTED,
    NOT_SELECTED,
    TARGET_MISMATCH,
    CANCELLED,
    STORAGE_ERROR,
    NOT_READY
}
