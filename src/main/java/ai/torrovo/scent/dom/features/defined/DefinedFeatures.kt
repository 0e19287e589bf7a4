/*
 * Exposes each FF entry's key as a top-level Int constant. These properties initialize in the
 * order written: the private read of pulsar's N runs first, then FF, then N2.
 */
package ai.torrovo.scent.dom.features.defined

import ai.torrovo.pulsar.dom.features.NodeFeature
import ai.torrovo.pulsar.dom.features.defined.N

// Touching pulsar's defined features first makes their keys come before the keys of FF
private val FMustBeInitializedBeforeFF = N

/**
 * The first FF read initializes the whole enum, which assigns every entry's key at once rather
 * than one per line here.
 */
val PID = FF.PID.key

val TAG = FF.TAG.key

val NID = FF.NID.key

val NCS = FF.NCS.key

val FTSZ = FF.FTSZ.key

val COLR = FF.COLR.key

val BCOLR = FF.BCOLR.key

val RTOP = FF.RTOP.key

val RLEFT = FF.RLEFT.key

val RROW = FF.RROW.key

val RCOL = FF.RCOL.key

val DIST = FF.DIST.key

val SIMG = FF.SIMG.key

val MIMG = FF.MIMG.key

val LIMG = FF.LIMG.key

val AIMG = FF.AIMG.key

val SAIMG = FF.SAIMG.key

val MAIMG = FF.MAIMG.key

val LAIMG = FF.LAIMG.key

val CHM = FF.CHM.key

val CHA = FF.CHA.key

val OCH = FF.OCH.key

val OTN = FF.OTN.key

val G = FF.G.key

val D = FF.D.key

val SEP = FF.SEP.key

val RSEQ = FF.RSEQ.key

val CTN = FF.CTN.key

val VCC = FF.VCC.key

val VCV = FF.VCV.key

val AVCC = FF.AVCC.key

val AVCV = FF.AVCV.key

val HCC = FF.HCC.key

val HCV = FF.HCV.key

val AHCC = FF.AHCC.key

val AHCV = FF.AHCV.key

val TDF = FF.TDF.key

val CDF = FF.CDF.key

val TMW = FF.TMW.key

val TAW = FF.TAW.key

val TMH = FF.TMH.key

val TAH = FF.TAH.key

val AMW = FF.AMW.key

val AAW = FF.AAW.key

val AMH = FF.AMH.key

val AAH = FF.AAH.key

val IMW = FF.IMW.key

val IAW = FF.IAW.key

val IMH = FF.IMH.key

val IAH = FF.IAH.key

val TTW = FF.TTW.key

val TTH = FF.TTH.key

val ATW = FF.ATW.key

val ATH = FF.ATH.key

val ITW = FF.ITW.key

val ITH = FF.ITH.key

/**
 * N2 comes after every FF read, so currentKey is taken only after all FF entries have called
 * incKey. Moving it higher changes its value.
 */
val N2 = NodeFeature.currentKey
