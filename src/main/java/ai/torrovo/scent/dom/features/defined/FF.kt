/*
 * Defines the node feature table as an enum whose entries each take the next integer key from
 * NodeFeature.incKey while the enum class initializes, so the keys follow declaration order. Each
 * entry carries an alias, a primary flag, a scale and a nominal flag. isFloat is derived from
 * scale, and toFeature turns an entry into a NodeFeature. DefinedFeatures reads pulsar's N before
 * FF, so FF's keys are handed out after pulsar's.
 */
package ai.torrovo.scent.dom.features.defined

import ai.torrovo.pulsar.dom.features.NodeFeature

/**
 * Every entry passes all five arguments, so the defaults for alias, isPrimary, scale and isNominal
 * are not used by the entries listed here.
 */
enum class FF(
    val key: Int,
    val alias: String = "",
    val isPrimary: Boolean = false,
    val scale: Int = 0,
    val isNominal: Boolean = false
) {
    /**
     * Each incKey argument is evaluated once, as its entry is constructed in listed order, so PID
     * takes FF's first key and ITH its last. Inserting, removing or reordering an entry shifts the
     * key of every entry after it.
     */
    PID(NodeFeature.incKey, "pid", true, 0, true),
    TAG(NodeFeature.incKey, "tag", true, 0, true),
    NID(NodeFeature.incKey, "nd_id", true, 0, true),
    NCS(NodeFeature.incKey, "nd_cs", true, 0, true),
    FTSZ(NodeFeature.incKey, "ft_sz", false, 0, true),
    COLR(NodeFeature.incKey, "color", false, 0, true),
    BCOLR(NodeFeature.incKey, "b_bolor", false, 0, true),
    /**
     * The seven entries before RTOP and DIST are the only ones with isNominal true.
     */
    RTOP(NodeFeature.incKey, "rtop", false, 0, false),
    RLEFT(NodeFeature.incKey, "rleft", false, 0, false),
    RROW(NodeFeature.incKey, "rrow", false, 0, false),
    RCOL(NodeFeature.incKey, "rcol", false, 0, false),
    DIST(NodeFeature.incKey, "dist", false, 0, true),
    SIMG(NodeFeature.incKey, "simg", false, 0, false),
    MIMG(NodeFeature.incKey, "mimg", false, 0, false),
    LIMG(NodeFeature.incKey, "limg", false, 0, false),
    AIMG(NodeFeature.incKey, "aimg", false, 0, false),
    SAIMG(NodeFeature.incKey, "saimg", false, 0, false),
    MAIMG(NodeFeature.incKey, "maimg", false, 0, false),
    LAIMG(NodeFeature.incKey, "laimg", false, 0, false),
    CHM(NodeFeature.incKey, "char_max", false, 0, false),
    /**
     * CHA is the first of the nine entries with scale 4: CHA, TDF, CDF and the six average width
     * and height entries. All other entries use 0.
     */
    CHA(NodeFeature.incKey, "char_ave", false, 4, false),
    /**
     * Nine entries are primary: the first four plus OCH, OTN, G, D and SEP.
     */
    OCH(NodeFeature.incKey, "own_char", true, 0, false),
    OTN(NodeFeature.incKey, "own_txt_nd", true, 0, false),
    G(NodeFeature.incKey, "grant_child", true, 0, false),
    D(NodeFeature.incKey, "descend", true, 0, false),
    SEP(NodeFeature.incKey, "sep", true, 0, false),
    RSEQ(NodeFeature.incKey, "rseq", false, 0, false),
    CTN(NodeFeature.incKey, "txt_nd_c", false, 0, false),
    VCC(NodeFeature.incKey, "vcc", false, 0, false),
    VCV(NodeFeature.incKey, "vcv", false, 0, false),
    AVCC(NodeFeature.incKey, "avcc", false, 0, false),
    AVCV(NodeFeature.incKey, "avcv", false, 0, false),
    HCC(NodeFeature.incKey, "hcc", false, 0, false),
    HCV(NodeFeature.incKey, "hcv", false, 0, false),
    AHCC(NodeFeature.incKey, "ahcc", false, 0, false),
    AHCV(NodeFeature.incKey, "ahcv", false, 0, false),
    TDF(NodeFeature.incKey, "txt_df", false, 4, false),
    CDF(NodeFeature.incKey, "cap_df", false, 4, false),
    TMW(NodeFeature.incKey, "tn_max_w", false, 0, false),
    TAW(NodeFeature.incKey, "tn_ave_w", false, 4, false),
    TMH(NodeFeature.incKey, "tn_max_h", false, 0, false),
    TAH(NodeFeature.incKey, "tn_ave_h", false, 4, false),
    AMW(NodeFeature.incKey, "a_max_w", false, 0, false),
    AAW(NodeFeature.incKey, "a_ave_w", false, 4, false),
    AMH(NodeFeature.incKey, "a_max_h", false, 0, false),
    AAH(NodeFeature.incKey, "a_ave_h", false, 4, false),
    IMW(NodeFeature.incKey, "img_max_w", false, 0, false),
    IAW(NodeFeature.incKey, "img_ave_w", false, 4, false),
    IMH(NodeFeature.incKey, "img_max_h", false, 0, false),
    IAH(NodeFeature.incKey, "img_ave_h", false, 4, false),
    TTW(NodeFeature.incKey, "tn_total_w", false, 0, false),
    TTH(NodeFeature.incKey, "tn_total_h", false, 0, false),
    ATW(NodeFeature.incKey, "a_total_w", false, 0, false),
    ATH(NodeFeature.incKey, "a_total_h", false, 0, false),
    ITW(NodeFeature.incKey, "img_total_w", false, 0, false),
    ITH(NodeFeature.incKey, "img_total_h", false, 0, false);

    /**
     * Only a positive scale makes a feature float. For example, CHA with scale 4 gives true and
     * CHM with 0 gives false.
     */
    val isFloat get() = scale > 0

    /**
     * Each call builds a new NodeFeature from this entry's key, alias, isPrimary and scale.
     */
    fun toFeature(): NodeFeature {
        return NodeFeature(key, alias, isPrimary, scale)
    }
}
