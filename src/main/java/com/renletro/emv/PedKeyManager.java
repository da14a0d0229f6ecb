package com.renletro.emv;

import android.os.Bundle;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.renletro.log.LogUtil;

/**
 * Wrapper around the POS SDK security, card and accessory managers.
 * PedKeyInfo arguments are (srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, algthFlag, dstKeyLen,
 * keyData); PedKcvInfo arguments are (check mode, check buffer).
 */
public class PedKeyManager {

  private PosSecurityManager securityManager;
  private PosCardManager cardManager;
  private PosAccessoryManager accessoryManager;


  /**
   * Each manager is fetched once here; every later call goes through these instances.
   */
  public PedKeyManager() {
    securityManager = PosSecurityManager.getDefault();
    cardManager = PosCardManager.getDefault();
    accessoryManager = PosAccessoryManager.getDefault();
  }


  /**
   * Removes the card from the reader.
   *
   * @return result of PosCardManager.removeCard
   */
  public int removeCard() {
    // The "picccard-mode" entry travels in a Bundle because PosCardManager.removeCard reads its
    // options from one.
    Bundle bundle = new Bundle();
    bundle.putInt("picccard-mode", 82);
    return cardManager.removeCard(bundle);
  }

  /**
   * Sets the PED interval time, passing the same value for both arguments.
   *
   * @param secTimeOut : Interval time
   * @return result code of the PED
   */
  public int setIntervalTime(int secTimeOut) {
    // The one interval value is passed as both arguments, so the two settings cannot be set apart
    // from each other through this class.
    return securityManager.PedSetIntervalTime(secTimeOut, secTimeOut);
  }


  /**
   * Writes a key into the PED with all key parameters given by the caller.
   *
   * @param srcKeyType : Source key type
   * @param srcKeyIdx : Source key index
   * @param dstKeyType : Destination key type
   * @param dstKeyIdx : Destination key index
   * @param algthFlag : algorithm indicator
   * @param dstKeyLen : Destination key length
   * @param bufIn : bufIn buffer containing the key data
   * @param mode : KCV check mode; with 0 an empty check buffer is used
   * @param checkBufIn : checkBufIn contains the KCV
   * @return result code of PedWriteKey
   */
  public int writeKeyFull(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx,
      int algthFlag, int dstKeyLen, byte[] bufIn, int mode, byte[] checkBufIn) {


    // Only lengths and indexes are logged for the key data; the KCV buffer, when given, is logged
    // in full as hex.
    LogUtil.debug(getClass(), "PedWriteKey:");
    // Reading bufIn.length here means a null bufIn throws before the PED is ever called.
    LogUtil.debug(getClass(),
        "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIdx + " dstKeyType:" + dstKeyType
            + " dstKeyIdx:" + dstKeyIdx + " algthflag:" + algthFlag + " dstKeyLen:" + dstKeyLen
            + " bufIn length:" + bufIn.length);
    LogUtil.debug(getClass(), "mode:" + mode);
    if (checkBufIn != null) {
      LogUtil
          .debug(getClass(), "aucCheckBufIn:" + HexUtils.toHexString(checkBufIn, checkBufIn.length));
    }

    // Mode 0 replaces whatever the caller passed, so a non-null checkBufIn is ignored in that
    // mode; the PED is always handed a non-null 5-byte buffer.
    if (mode == 0) {
      checkBufIn = new byte[5];
    }

    PedKeyInfo keyInfo = new PedKeyInfo(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, algthFlag,
        dstKeyLen, bufIn);
    PedKcvInfo kcvInfo = new PedKcvInfo(mode, checkBufIn);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * The destination index is passed in the source slot and the source type and index in the
   * destination slots, so the argument names do not match where the values end up. The key length
   * is taken from bufIn.length, not passed separately.
   */
  public int writeKeyWithKcv(int srcKeyType, int srcKeyIdx, int dstKeyIdx, byte[] bufIn, int mode,
      byte[] checkBufIn) {
    PedKeyInfo keyInfo = new PedKeyInfo(2, dstKeyIdx,
        srcKeyType, srcKeyIdx, 0, bufIn.length, bufIn);

    byte[] keyChk = new byte[5];
    PedKcvInfo kcvInfo;
    // With no KCV the 5-byte zero buffer is sent but the caller's mode is still used, so a
    // non-zero mode with a null KCV checks against that buffer.
    if (checkBufIn != null) {
      kcvInfo = new PedKcvInfo(mode, checkBufIn);
    } else {
      kcvInfo = new PedKcvInfo(mode, keyChk);
    }

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a key of type 5 to the given index, without KCV check.
   *
   * @param srcKeyIdx : Source key index
   * @param dstKeyIdx : Destination key index
   * @param bufIn : Input buffer containing the key
   * @param dstKeyLen : Destination key length
   * @return result code of PedWriteKey
   */
  public int writeKeyPlain(int srcKeyIdx, int dstKeyIdx, byte[] bufIn, int dstKeyLen) {
    // A 5-byte buffer is passed even with check mode 0, so the PED never receives a null KCV
    // buffer here.
    byte[] keyBuf = new byte[5];
    PedKeyInfo keyInfo = new PedKeyInfo(2,
        srcKeyIdx, 5, dstKeyIdx,
        0, dstKeyLen, bufIn);
    PedKcvInfo kcvInfo = new PedKcvInfo(0, keyBuf);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);

  }

  /**
   * Writes the TPK, checking the KCV when one is given
   *
   * @param srcKeyIdx : Source key index
   * @param dstKeyIdx : Destination key index
   * @param bufIn : Input buffer containing the key
   * @param dstKeyLen : Destination key length
   * @param aucCheckBufIn : Buffer which holds the KCV, or null for no check
   * @return result code of PedWriteKey
   */
  public int writeTpkChecked(int srcKeyIdx, int dstKeyIdx, byte[] bufIn, int dstKeyLen,
      byte[] aucCheckBufIn) {

    PedKeyInfo keyInfo;
    PedKcvInfo kcvInfo;
    int verify;

    // KCV
    byte[] kcvBuf;
    // A null KCV turns checking off and sends a 5-byte placeholder; a non-null KCV turns on check
    // mode 1 and is passed as given, with no length check.
    if (aucCheckBufIn == null) {
      verify = 0;
      kcvBuf = new byte[5];
      LogUtil.info(getClass(), "PedWriteTPK 不校验 kcv");
    } else {
      verify = 1;
      kcvBuf = aucCheckBufIn;
      LogUtil.info(getClass(), "PedWriteTPK 校验 kcv");
    }

    keyInfo = new PedKeyInfo(2,
        srcKeyIdx,
        3,
        dstKeyIdx, 0, dstKeyLen,
        bufIn);

    kcvInfo = new PedKcvInfo(verify, kcvBuf);

    LogUtil.debug(getClass(), "[pedKeyInfo] = " + keyInfo.toString());
    LogUtil.debug(getClass(), "[pedKcvInfo] = " + kcvInfo.toString());

    // the same key data is also stored at the next index
    writeKeyPlain(srcKeyIdx, dstKeyIdx + 1, bufIn, dstKeyLen);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Calculate DES, retrying up to three times while the PED returns an error.
   *
   * @param desMode : operation mode
   * @param keyIdx : Unused parameter
   * @param keyBuf : Buffer passed to PedCalDes
   * @param dataBuffer : Buffer which holds the data; receives the result on success
   * @param dataLen : Data length
   * @return result code of PedCalDes, 0 on success
   */
  public int calculateDes(int desMode, int keyIdx, byte[] keyBuf, byte[] dataBuffer, int dataLen) {

    // keyIdx is never read; the key is chosen only through desMode and keyBuf.
    int ret;

    // dataBuffer is wrapped at its full length while dataLen is what the PED is told to process.
    // Both must be consistent, or the copy back may not match what was computed.
    PosByteArray posByteArray = new PosByteArray(dataBuffer, dataBuffer.length);

    ret = securityManager.PedCalDes(desMode, dataLen, keyBuf, posByteArray);

    // Negative codes are retried. After the first call there are at most three more, each after a
    // 100 ms sleep: 4 calls and 400 ms in the worst case. The sleep comes before the limit check,
    // so the final failed attempt still waits once more before giving up.
    int retryCount = 0;
    while (ret < 0) {
      try {
        Thread.sleep(100L);
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (retryCount >= 3) {
        break;
      }
      ret = securityManager.PedCalDes(desMode, dataLen, keyBuf, posByteArray);
      retryCount++;
    }

    // The result is copied back only on 0. A positive non-zero code is neither retried nor copied,
    // and dataBuffer is left as it was. The copy uses the returned buffer's length, so a result
    // longer than dataBuffer throws ArrayIndexOutOfBoundsException.
    if (ret == 0) {
      byte[] posByteArrayBufer = posByteArray.buffer;
      System.arraycopy(posByteArrayBufer, 0, dataBuffer, 0, posByteArrayBufer.length);
    }

    return ret;
  }

  /**
   * Writes a key of type 5 from a plain source, without KCV check.
   *
   * @param keyIdx : Key index
   * @param pinKeyBuf : Key buffer
   * @param pinKeyLen : Key buffer length
   * @return result code of PedWriteKey
   */
  public int writeKeyType5(int keyIdx, byte[] pinKeyBuf, int pinKeyLen) {
    byte[] tmpBuf = new byte[5];

    // Source type 0 with index 0 writes the key from a plain source, not under another stored key.
    PedKeyInfo keyInfo = new PedKeyInfo(0, 0,
        5, keyIdx, 0, pinKeyLen, pinKeyBuf);
    PedKcvInfo kcvInfo = new PedKcvInfo(0, tmpBuf);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a TPK to index 1, checking the KCV when one is given.
   *
   * @param keyIdx : Source key index
   * @param keyBuf : Key buffer
   * @param keyLen : Key buffer length
   * @param aucCheckBufIn : Buffer which holds the KCV, or null for no check
   * @return result code of PedWriteKey
   */
  public int writeTpkWithKcv(int keyIdx, byte[] keyBuf, int keyLen, byte[] aucCheckBufIn) {

    PedKeyInfo keyInfo;
    PedKcvInfo kcvInfo;

    int keyCheckFlag;
    byte[] keyCheck;
    if (aucCheckBufIn == null) {
      keyCheckFlag = 0;
      keyCheck = new byte[5];
      LogUtil.info(getClass(), "PedWriteTPK 不校验 kcv");
    } else {
      keyCheckFlag = 1;
      keyCheck = aucCheckBufIn;
      LogUtil.info(getClass(), "PedWriteTPK 校验 kcv");
    }

    // The destination is always index 1, whatever keyIdx is.
    keyInfo = new PedKeyInfo(2,
        keyIdx,
        3,
        1,
        0, keyLen,
        keyBuf);

    kcvInfo = new PedKcvInfo(keyCheckFlag, keyCheck);

    // A second copy is written to fixed index 10 under source key 1 before the main write, and its
    // result is ignored.
    writeKeyType1(10, keyBuf, keyLen);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a Track Key to index 6, checking the KCV when one is given.
   *
   * @param keyIdx : Source key index
   * @param keyBuf : Key buffer
   * @param keyLen : Key buffer length
   * @param aucCheckBufIn : Buffer which holds the KCV, or null for no check
   * @return result code of PedWriteKey
   */
  public int writeTrkWithKcv(int keyIdx, byte[] keyBuf, int keyLen, byte[] aucCheckBufIn) {

    PedKeyInfo keyInfo;
    PedKcvInfo kcvInfo;

    int keyCheckFlag;
    byte[] keyCheck;
    if (aucCheckBufIn == null) {
      keyCheckFlag = 0;
      keyCheck = new byte[5];
      LogUtil.info(getClass(), "PedWriteTRK 不校验 kcv");
    } else {
      keyCheckFlag = 1;
      keyCheck = aucCheckBufIn;
      LogUtil.info(getClass(), "PedWriteTRK 校验 kcv");
    }

    keyInfo = new PedKeyInfo(2,
        keyIdx,
        6,
        6,
        0, keyLen,
        keyBuf);

    kcvInfo = new PedKcvInfo(keyCheckFlag, keyCheck);

    // The copy goes to fixed index 12, and the key itself is stored at fixed index 6 as type 6.
    writeKeyType1(12, keyBuf, keyLen);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a key of type 4 to index 2 from a plain source, without KCV data.
   *
   * @param bufIn : Key buffer
   * @param keyLen : Key length
   * @return result code of PedWriteKey
   */
  public int writeKeyType4(byte[] bufIn, int keyLen) {
    PedKeyInfo keyInfo = new PedKeyInfo(0, 0, 4, 2, 0, keyLen, bufIn);
    // This is the only write that passes a null KCV buffer; the others send a 5-byte placeholder.
    PedKcvInfo kcvInfo = new PedKcvInfo(0, null);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }


  /**
   * Writes a TMK from a plain source, without KCV check, and logs the key info.
   *
   * @param bufIn : Key buffer
   * @param dstKeyIdx : Destination key index
   * @param dstKeyLen : Key length
   * @return result code of PedWriteKey
   */
  public int writeTmkLogged(byte[] bufIn, int dstKeyIdx, int dstKeyLen) {
    byte[] tmpbuf = new byte[5];
    PedKeyInfo keyInfo = new PedKeyInfo(0, 0,
        2, dstKeyIdx, 0, dstKeyLen, bufIn);
    PedKcvInfo kcvInfo = new PedKcvInfo(0, tmpbuf);

    // Both objects are logged through their toString; what that prints, key data included, depends
    // on the SDK classes.
    LogUtil.info(getClass(), "PedWriteTMK PedKeyInfo = " + keyInfo.toString());
    LogUtil.info(getClass(), "PedWriteTMK PedKcvInfo = " + kcvInfo.toString());

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a TMK, checking the KCV when one is given.
   *
   * @param bufIn : Input key buffer
   * @param dstKeyIdx : Destination key index
   * @param dstKeyLen : Key length
   * @param aucCheckBufIn : KCV under which the key is verified, or null for no check
   * @return result code of PedWriteKey
   */
  public int writeTmkWithKcv(byte[] bufIn, int dstKeyIdx, int dstKeyLen, byte[] aucCheckBufIn) {

    PedKeyInfo keyInfo;
    PedKcvInfo kcvInfo;

    int keyCheckFlag;
    byte[] keyCheck;
    if (aucCheckBufIn == null) {
      keyCheckFlag = 0;
      keyCheck = new byte[5];
      LogUtil.info(getClass(), "PedWriteTMK 不校验 kcv");
    } else {
      keyCheckFlag = 1;
      keyCheck = aucCheckBufIn;
      LogUtil.info(getClass(), "PedWriteTMK 校验 kcv");
    }

    // Source type 1 with index 1 is used here, unlike the type-2 sources of the other TMK writes.
    keyInfo = new PedKeyInfo(1,
        1,
        2,
        dstKeyIdx,
        0,
        dstKeyLen,
        bufIn);

    kcvInfo = new PedKcvInfo(keyCheckFlag, keyCheck);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Closes the card manager.
   *
   * @return result of PosCardManager.close
   */
  public int close() {
    return cardManager.close();
  }

  /**
   * Writes a key of type 5 with algorithm flag 32, without KCV check.
   *
   * @param srcKeyIdx : Source key index
   * @param dstKeyIdx : Destination key index
   * @param bufIn : Key buffer
   * @param dstKeyLen : Key length
   * @return result code of PedWriteKey
   */
  public int writeKeyMasked(int srcKeyIdx, int dstKeyIdx, byte[] bufIn, int dstKeyLen) {
    byte[] tmpbuf = new byte[5];
    // Algorithm flag 32 is the only difference from writeKeyPlain.
    PedKeyInfo keyInfo = new PedKeyInfo(2, srcKeyIdx,
        5, dstKeyIdx,
        32, dstKeyLen, bufIn);
    PedKcvInfo kcvInfo = new PedKcvInfo(0, tmpbuf);
    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a TPK with algorithm flag 32, checking the KCV when one is given.
   *
   * @param srcKeyIdx : Source key index
   * @param dstKeyIdx : Destination key index
   * @param bufIn : Key buffer
   * @param dstKeyLen : Key length
   * @param aucCheckBufIn : KCV buffer, or null for no check
   * @return result code of PedWriteKey
   */
  public int writeTpkMasked(int srcKeyIdx, int dstKeyIdx, byte[] bufIn, int dstKeyLen,
      byte[] aucCheckBufIn) {

    PedKeyInfo keyInfo;
    PedKcvInfo kcvInfo;
    int verify;

    // KCV
    byte[] kcvBuf;
    if (aucCheckBufIn == null) {
      verify = 0;
      kcvBuf = new byte[5];
      LogUtil.info(getClass(), "PedWriteTPK 不校验 kcv");
    } else {
      verify = 1;
      kcvBuf = aucCheckBufIn;
      LogUtil.info(getClass(), "PedWriteTPK 校验 kcv");
    }

    keyInfo = new PedKeyInfo(2,
        srcKeyIdx,
        3,
        dstKeyIdx,
        32,
        dstKeyLen,
        bufIn);

    kcvInfo = new PedKcvInfo(verify, kcvBuf);

    // The masked copy goes to dstKeyIdx + 1 before the main write, and its result is ignored, as
    // in writeTpkChecked.
    writeKeyMasked(srcKeyIdx, dstKeyIdx + 1, bufIn, dstKeyLen);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Calculate MAC
   *
   * @param ucMode : Mode passed to PedGetMac
   * @param ucKeyIdx : Unused parameter
   * @param keyBuf : Buffer passed to PedGetMac
   * @param pszInBuf : Input buffer; receives the result on success
   * @param iInLen : Input buffer length
   * @return result code of PedGetMac, 0 on success
   */
  public int calculateMac(int ucMode, int ucKeyIdx, byte[] keyBuf, byte[] pszInBuf, int iInLen) {

    // ucKeyIdx is never read. Unlike calculateDes there is no retry: a single failure is returned
    // at once.
    int ret = 0;

    PosByteArray posByteArray = new PosByteArray(pszInBuf, pszInBuf.length);

    ret = securityManager.PedGetMac(ucMode, iInLen, keyBuf, posByteArray);

    // As in calculateDes, a result longer than pszInBuf throws on this copy.
    if (ret == 0) {
      byte[] posByteArrayBufer = posByteArray.buffer;
      System.arraycopy(posByteArrayBufer, 0, pszInBuf, 0, posByteArrayBufer.length);
    }

    return ret;

  }

  /**
   * Writes a key of type 5 from a plain source with algorithm flag 32, without KCV check.
   *
   * @param keyIdx : Key index
   * @param bufIn : Key buffer
   * @param dstKeyLen :  Key length
   * @return result code of PedWriteKey
   */
  public int writeKeyMaskedType5(int keyIdx, byte[] bufIn, int dstKeyLen) {
    byte[] keyCheck = new byte[5];

    PedKeyInfo keyInfo = new PedKeyInfo(0, 0,
        5, keyIdx,
        32, dstKeyLen, bufIn);
    PedKcvInfo kcvInfo = new PedKcvInfo(0, keyCheck);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a TAK to index 2, checking the KCV when one is given.
   *
   * @param keyIdx : Source key index
   * @param keyBuf : Key buffer
   * @param keyLen : Key length
   * @param aucCheckBufIn : KCV buffer, or null for no check
   * @return result code of PedWriteKey
   */
  public int writeTakWithKcv(int keyIdx, byte[] keyBuf, int keyLen, byte[] aucCheckBufIn) {

    PedKeyInfo keyInfo;
    PedKcvInfo kcvInfo;
    int keyCheckFlag;
    byte[] keyCheck;

    if (aucCheckBufIn == null) {
      keyCheckFlag = 0;
      keyCheck = new byte[5];
      LogUtil.info(getClass(), "PedWriteTAK 不校验 kcv");
    } else {
      keyCheckFlag = 1;
      keyCheck = aucCheckBufIn;
      LogUtil.info(getClass(), "PedWriteTAK 校验 kcv");
    }

    keyInfo = new PedKeyInfo(2,
        keyIdx,
        4,
        2,
        0, keyLen,
        keyBuf);

    kcvInfo = new PedKcvInfo(keyCheckFlag, keyCheck);

    // The copy goes to fixed index 11, and the key is stored at fixed index 2 as type 4.
    writeKeyType1(11, keyBuf, keyLen);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a key of type 5 to index 9 from a plain source, without KCV check.
   *
   * @param bufIn : Key buffer
   * @param keyLen : Key length
   * @return result code of PedWriteKey
   */
  public int writeTmkType9(byte[] bufIn, int keyLen) {
    byte[] keyCheck = new byte[5];

    PedKeyInfo keyInfo = new PedKeyInfo(0, 0,
        5, 9, 0, keyLen, bufIn);
    PedKcvInfo kcvInfo = new PedKcvInfo(0, keyCheck);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a TMK from a plain source with algorithm flag 32, without KCV check.
   *
   * @param bufIn : Key buffer
   * @param dstKeyIdx : Destination key index
   * @param srcKeyLen : Key length
   * @return result code of PedWriteKey
   */
  public int writeTmkMasked(byte[] bufIn, int dstKeyIdx, int srcKeyLen) {
    byte[] keyCheck = new byte[5];

    PedKeyInfo keyInfo = new PedKeyInfo(0, 0,
        2, dstKeyIdx,
        32, srcKeyLen, bufIn);
    PedKcvInfo kcvInfo = new PedKcvInfo(0, keyCheck);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a TMK under source key 64, checking the KCV when one is given, and logs the result.
   *
   * @param bufIn : Key buffer
   * @param dstKeyIdx : Destination key index
   * @param srcKeyLen : Key length
   * @param aucCheckBufIn : KCV buffer, or null for no check
   * @return result code of PedWriteKey
   */
  public int writeTmkMaskedWithKcv(byte[] bufIn, int dstKeyIdx, int srcKeyLen,
      byte[] aucCheckBufIn) {
    PedKeyInfo keyInfo;
    PedKcvInfo kcvInfo;
    int keyCheckFlag;
    byte[] keyCheck;

    if (aucCheckBufIn == null) {
      keyCheckFlag = 0;
      keyCheck = new byte[5];
      LogUtil.info(getClass(), "PedWriteTMK 不校验 kcv");
    } else {
      keyCheckFlag = 1;
      keyCheck = aucCheckBufIn;
      LogUtil.info(getClass(), "PedWriteTMK 校验 kcv");
    }

    // Source key index 64 is fixed, so the caller cannot choose the key this TMK is written under.
    keyInfo = new PedKeyInfo(2,
        64,
        2,
        dstKeyIdx,
        0, srcKeyLen,
        bufIn);

    kcvInfo = new PedKcvInfo(keyCheckFlag, keyCheck);

    LogUtil.debug(getClass(), "[pedKeyInfo] = " + keyInfo.toString());
    LogUtil.debug(getClass(), "[pedKcvInfo] = " + kcvInfo.toString());

    // The result is logged before it is returned, so the code is available in logs even when the
    // caller discards it.
    int pedWriteTMK = securityManager.PedWriteKey(keyInfo, kcvInfo);

    LogUtil.debug(getClass(), "[PedWriteTMK] = " + pedWriteTMK);

    return pedWriteTMK;
  }

  /**
   * Gets random bytes from the PED
   *
   * @param len : Byte length
   * @return Random byte array
   */
  public PosByteArray getRandom(int len) {
    // The return value of PedGetRandom is ignored; a failure shows only as whatever the array
    // holds afterwards.
    PosByteArray random = new PosByteArray();
    securityManager.PedGetRandom(len, random);
    return random;
  }

  /***
   * Erases the keys in the PED area.
   *
   * @return result code of PedErase
   */
  public int erase() {
    return securityManager.PedErase();
  }

  /**
   * Writes a TAK, checking the KCV when one is given
   *
   * @param srcKeyIdx : Source key index
   * @param dstKeyIdx : Destination key index
   * @param bufIn : Key buffer
   * @param dstKeyLen : Destination key length
   * @param aucCheckBufIn : KCV buffer, or null for no check
   * @return result code of PedWriteKey
   */
  public int writeTakChecked(int srcKeyIdx, int dstKeyIdx, byte[] bufIn, int dstKeyLen,
      byte[] aucCheckBufIn) {

    PedKeyInfo keyInfo;
    PedKcvInfo kcvInfo;

    byte[] keyCheck;
    int keyCheckFlag;
    if (aucCheckBufIn == null) {
      keyCheckFlag = 0;
      keyCheck = new byte[5];
      LogUtil.info(getClass(), "PedWriteTAK 不校验 kcv");
    } else {
      keyCheckFlag = 1;
      keyCheck = aucCheckBufIn;
      LogUtil.info(getClass(), "PedWriteTAK 校验 kcv");
    }

    keyInfo = new PedKeyInfo(2,
        srcKeyIdx,
        4,
        dstKeyIdx,
        0, dstKeyLen,
        bufIn);

    kcvInfo = new PedKcvInfo(keyCheckFlag, keyCheck);

    LogUtil.debug(getClass(), "[pedKeyInfo] = " + keyInfo.toString());
    LogUtil.debug(getClass(), "[pedKcvInfo] = " + kcvInfo.toString());

    // The plain copy to dstKeyIdx + 1 comes first and its result is ignored; only the main write's
    // code is returned.
    writeKeyPlain(srcKeyIdx, dstKeyIdx + 1, bufIn, dstKeyLen);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);

  }

  /**
   * Writes a key of type 5 with source key index 1, without KCV check
   *
   * @param dstKeyIdx : Destination Key index
   * @param bufIn : Key buffer
   * @param dstKeyLen : Destination key length
   * @return result code of PedWriteKey
   */
  public int writeKeyType1(int dstKeyIdx, byte[] bufIn, int dstKeyLen) {
    byte[] keyCheck = new byte[5];

    PedKeyInfo keyInfo = new PedKeyInfo(2, 1,
        5, dstKeyIdx,
        0, dstKeyLen, bufIn);
    PedKcvInfo kcvInfo = new PedKcvInfo(0, keyCheck);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a TRK with algorithm flag 32, checking the KCV when one is given
   *
   * @param srcKeyIdx : Source key index
   * @param dstKeyIdx : Destination key index
   * @param bufIn : Key buffer
   * @param srcKeyLen : Key length
   * @param aucCheckBufIn : KCV buffer, or null for no check
   * @return result code of PedWriteKey
   */
  public int writeTrkMasked(int srcKeyIdx, int dstKeyIdx, byte[] bufIn, int srcKeyLen,
      byte[] aucCheckBufIn) {

    PedKeyInfo keyInfo;
    PedKcvInfo kcvInfo;

    byte[] keyCheck;
    int keyCheckFlag;
    if (aucCheckBufIn == null) {
      keyCheckFlag = 0;
      keyCheck = new byte[5];
      LogUtil.info(getClass(), "PedWriteTRK 不校验 kcv");
    } else {
      keyCheckFlag = 1;
      keyCheck = aucCheckBufIn;
      LogUtil.info(getClass(), "PedWriteTRK 校验 kcv");
    }

    keyInfo = new PedKeyInfo(2,
        srcKeyIdx,
        6,
        dstKeyIdx,
        32, srcKeyLen,
        bufIn);

    kcvInfo = new PedKcvInfo(keyCheckFlag, keyCheck);

    // The masked copy to dstKeyIdx + 1 comes first and its result is ignored.
    writeKeyMasked(srcKeyIdx, dstKeyIdx + 1, bufIn, srcKeyLen);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a key of type 5 to index 12 from a plain source, without KCV check
   *
   * @param bufIn : Key buffer
   * @param keyLen : Key length
   * @return result code of PedWriteKey
   */
  public int writeTmkType12(byte[] bufIn, int keyLen) {
    byte[] keyCheck = new byte[5];

    PedKeyInfo keyInfo = new PedKeyInfo(0, 0,
        5, 12, 0, keyLen, bufIn);
    PedKcvInfo kcvInfo = new PedKcvInfo(0, keyCheck);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a TMK with source key type 1 and algorithm flag 32, checking the KCV when one is given
   *
   * @param bufIn : Key buffer
   * @param dstKeyIdx : Destination Key index
   * @param dstKeyLen : Destination Key length
   * @param aucCheckBufIn : KCV buffer, may be null
   * @return result code of PedWriteKey
   */
  public int writeTmkType1WithKcv(byte[] bufIn, int dstKeyIdx, int dstKeyLen,
      byte[] aucCheckBufIn) {
    byte[] keyCheck;
    int keyCheckFlag;
    if (aucCheckBufIn == null) {
      keyCheckFlag = 0;
      keyCheck = new byte[5];
      LogUtil.info(getClass(), "PedWriteTMK 不校验 kcv");
    } else {
      keyCheckFlag = 1;
      keyCheck = aucCheckBufIn;
      LogUtil.info(getClass(), "PedWriteTMK 校验 kcv");
    }

    PedKeyInfo keyInfo = new PedKeyInfo(1,
        1, 2, dstKeyIdx,
        32, dstKeyLen, bufIn);
    PedKcvInfo kcvInfo = new PedKcvInfo(keyCheckFlag, keyCheck);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a TAK with algorithm flag 32, checking the KCV when one is given
   *
   * @param srcKeyIdx : Source key index
   * @param dstKeyIdx : Destination key index
   * @param bufIn : Key buffer
   * @param dstKeyLen : Destination key length
   * @param aucCheckBufIn : KCV buffer, or null for no check
   * @return result code of PedWriteKey
   */
  public int writeTakMasked(int srcKeyIdx, int dstKeyIdx, byte[] bufIn, int dstKeyLen,
      byte[] aucCheckBufIn) {

    PedKeyInfo keyInfo;
    PedKcvInfo kcvInfo;

    byte[] keyCheck;
    int keyCheckFlag;
    if (aucCheckBufIn == null) {
      keyCheckFlag = 0;
      keyCheck = new byte[5];
      LogUtil.info(getClass(), "PedWriteTAK 不校验 kcv");
    } else {
      keyCheckFlag = 1;
      keyCheck = aucCheckBufIn;
      LogUtil.info(getClass(), "PedWriteTAK 校验 kcv");
    }

    keyInfo = new PedKeyInfo(2,
        srcKeyIdx,
        4,
        dstKeyIdx,
        32,
        dstKeyLen,
        bufIn);

    kcvInfo = new PedKcvInfo(keyCheckFlag, keyCheck);

    // The masked copy to dstKeyIdx + 1 comes first and its result is ignored.
    writeKeyMasked(srcKeyIdx, dstKeyIdx + 1, bufIn, dstKeyLen);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }

  /**
   * Writes a TRK, checking the KCV when one is given
   *
   * @param srcKeyIdx : Source key index
   * @param dstKeyIdx : Destination key index
   * @param bufIn : Key buffer
   * @param dstKeyLen : Destination key length
   * @param aucCheckBufIn : KCV buffer, or null for no check
   * @return result code of PedWriteKey
   */
  public int writeTrkChecked(int srcKeyIdx, int dstKeyIdx, byte[] bufIn, int dstKeyLen,
      byte[] aucCheckBufIn) {

    PedKeyInfo keyInfo;
    PedKcvInfo kcvInfo;

    byte[] keyCheck;
    int keyCheckFlag;
    if (aucCheckBufIn == null) {
      keyCheckFlag = 0;
      keyCheck = new byte[5];
      LogUtil.info(getClass(), "PedWriteTRK 不校验 kcv");
    } else {
      keyCheckFlag = 1;
      keyCheck = aucCheckBufIn;
      LogUtil.info(getClass(), "PedWriteTRK 校验 kcv");
    }

    keyInfo = new PedKeyInfo(2,
        srcKeyIdx,
        6,
        dstKeyIdx,
        0, dstKeyLen,
        bufIn);

    kcvInfo = new PedKcvInfo(keyCheckFlag, keyCheck);

    LogUtil.debug(getClass(), "[pedKeyInfo] = " + keyInfo.toString());
    LogUtil.debug(getClass(), "[pedKcvInfo] = " + kcvInfo.toString());

    // The plain copy to dstKeyIdx + 1 comes first and its result is ignored.
    writeKeyPlain(srcKeyIdx, dstKeyIdx + 1, bufIn, dstKeyLen);

    return securityManager.PedWriteKey(keyInfo, kcvInfo);
  }
}
