/*
 * Builds the answer objects of the ajax handlers. The static factories fix the success flag and
 * default message, and dtoResult puts a service's output map in data. Fields are set only by the
 * constructor and exposed only through getters.
 */
package com.renmefen.common.base;

import java.io.Serializable;

import com.renmefen.common.model.Dto;

/**
 * The JSON answer of the ajax handlers: {"success":true|false,"msg":"...","data":...}.
 */
public class Result implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * SUCCESS_MSG is the message of every success factory; ERROR_MSG is used only by the
     * no-argument errorResult.
     */
    public static final String SUCCESS_MSG = "操作成功";
    public static final String ERROR_MSG = "操作失败";

    private boolean success;
    private String msg;
    private Object data;

    public Result(boolean success, String msg, Object data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public static Result errorResult() {
        return new Result(false, ERROR_MSG, null);
    }

    public static Result errorResult(String msg) {
        return new Result(false, msg, null);
    }

    public static Result successResult() {
        return new Result(true, SUCCESS_MSG, null);
    }

    public static Result successResult(Object data) {
        return new Result(true, SUCCESS_MSG, data);
    }

    /** Success carrying every entry a service wrote to its output. */
    public static Result dtoResult(Dto out) {
        // getMap() returns the Dto's live map rather than a copy, so entries added to out before
        // serialisation still appear; a null out gives null data.
        return new Result(true, SUCCESS_MSG, out == null ? null : out.getMap());
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
