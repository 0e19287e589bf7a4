package ai.torrovo.scent.ml

/**
 * The table of a field list result: one row per URL, one column per prediction (a field).
 * */
class MLResultFieldListTable(
    urlToRecords: Map<String, Map<Int, ML.Record>>,
    predictionToColumns: Map<Int, ML.Column>
) : MLResultTable(urlToRecords, predictionToColumns)
