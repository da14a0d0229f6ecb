package com.cylalix.smartpos.tysmartposapi.utils.tlv;

/**
 * Decoded TLV length and the position right after the length field.
 */
class LPositon
{
    /**
     * Counts bytes of the value, not hex characters.
     */
    private int _vL;
    /**
     * Hex-character index into the TLV string, pointing at the first character of the value.
     */
    private int _position;

    LPositon(int length, int position)
    {
        this._vL = length;
        this._position = position;
    }

    int get_position()
    {
        return _position;
    }

    int get_vL()
    {
        return _vL;
    }

    void set_position(int position)
    {
        this._position = position;
    }

    void set_vL(int length)
    {
        this._vL = length;
    }
}
