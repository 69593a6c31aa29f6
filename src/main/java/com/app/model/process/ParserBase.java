package com.app.model.process;

import com.app.model.LineDiff;

import java.io.IOException;
import java.io.Reader;

/**
 * parser for analyzing two data sources
 */
public abstract class ParserBase {
    /**
     * Analyze two data sources and generate a result
     * @param stream1 first data source
     * @param stream2 second data source
     * @return diff between the two data sources
     */
    public abstract LineDiff parse(Reader stream1, Reader stream2) throws IOException;
}
