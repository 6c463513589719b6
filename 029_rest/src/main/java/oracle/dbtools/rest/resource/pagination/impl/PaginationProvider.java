package oracle.dbtools.rest.resource.pagination.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * Pagination support when using JDBC.
 *
 */
@Provides( { JDBCPagination.class, Pagination.class })
public class PaginationProvider implements JDBCPagination {

  public PaginationProvider(long maximumLimit) {
    this.maximumLimit = maximumLimit;
  }

  @Inject
  PaginationProvider(Configuration conf) {
    this(maximumLimit(conf));
  }

  @Override
  public boolean ignore(String name) {
    return IMPLICIT_ROW_NUMBER_COLUMN.equals(name);
  }

  /**
   * Returns the maximum number of items to return
   * for a single page.
   *
   * @return maximum number of items per page.
   */
  public long maximumLimit() {
    return maximumLimit;
  }

  /**
   * Wraps a SQL statement with automatic pagination,
   * unless it is not paginated or already uses the
   * pagination parameters itself.
   */
  @Override
  public Statement paginate(Statement original, PaginationMetadata metadata) {
    // A statement that already refers to the pagination binds is trusted to page itself and is not
    // wrapped a second time.
    if (PaginationStrategy.NONE == metadata.type() || ImplicitParameter.usesPaginationParameter(original)) {
      return original;
    }
    /*
     * Wrap the query in a row numbered outer query and declare
     * the implicit pagination bind variables.
     */
    Statement.Builder builder = original.modify();
    // The prefix and suffix must both be applied, since the prefix opens two nested selects that
    // only the suffix closes.
    builder.prepend(AUTO_PAGINATE_PREFIX);
    builder.append(AUTO_PAGINATE_SUFFIX);
    // Only page based pagination declares the page offset bind.
    if (PaginationStrategy.PAGE_OFFSET == metadata.type()) {
      PAGE_OFFSET.add(builder);
    }
    FETCH_OFFSET.add(builder);
    FETCH_SIZE.add(builder);
    PAGE_SIZE.add(builder);
    ROW_OFFSET.add(builder);
    ROW_COUNT.add(builder);
    return builder.build();
  }

  /**
   * Returns a collection of parameter values to bind to
   * the execution of the wrapped query.
   */
  @Override
  public Map<String, Object> paginationParameters(PaginationMetadata metadata, HttpServletRequest request) {
    // A LinkedHashMap keeps the binds in the order they were added.
    Map<String, Object> params = new LinkedHashMap<>();
    PaginationContext ctx = paginationContext(request);
    // The limit is resolved before the null check because both branches use it.
    long limit = limit(ctx, metadata, maximumLimit());
    if (null == ctx) {
      /*
       * no pagination context on the request, start from the beginning
       */
      final boolean paginated = (PaginationStrategy.NONE != metadata.type());
      if (paginated) {
        PAGE_OFFSET.bind(params, 0L);
        ROW_OFFSET.bind(params, 1L);
        /*
         * Note the + 1.
         */
        PAGE_SIZE.bind(params, limit + 1);
        ROW_COUNT.bind(params, rowCount(0, limit + 1));

        FETCH_OFFSET.bind(params, 0L);
        FETCH_SIZE.bind(params, limit + 1);
      }
    } else {
      /*
       * use the offsets from the pagination context
       */
      switch (metadata.type()) {
      case PAGE_OFFSET: {
        // -1: the request gives a limit or an offset but no page, which is the first page
        long pageOffset = Math.max(0L, ctx.pageOffset());
        PAGE_OFFSET.bind(params, pageOffset);
        // Page offset is 0 based. For page 2 with limit 25, row_offset is 51, row_count is 2*26+25
        // = 77, and fetch_offset is 50.
        ROW_OFFSET.bind(params, rowOffset(pageOffset, limit));
        /*
         * Note the + 1.
         */
        PAGE_SIZE.bind(params, limit + 1);
        // rowCount is given limit + 1 as the page size, so the page stride is also limit + 1.
        ROW_COUNT.bind(params, rowCount(pageOffset, limit + 1));
        FETCH_OFFSET.bind(params, rowOffset(pageOffset, limit) - 1);
        FETCH_SIZE.bind(params, limit + 1);
        break;
      }
      case ITEM_OFFSET: {
        // -1: the request gives a limit or a page but no offset, which is the first item
        long itemOffset = Math.max(0L, ctx.itemOffset());
        // Item offset is 0 based, but row numbers start at 1. For offset 10 with limit 25, rows 11
        // to 37 are selected.
        ROW_OFFSET.bind(params, itemOffset + 1);
        ROW_COUNT.bind(params, itemOffset + 1 + limit + 1);
        /*
         * Note the + 1.
         */
        PAGE_SIZE.bind(params, limit + 1);
        FETCH_OFFSET.bind(params, itemOffset);
        FETCH_SIZE.bind(params, limit + 1);
        break;
      }
      default:
        // A request context for a resource with a NONE or NOT_PAGINATED strategy is rejected.
        throw ServletResponseException.undeclared(new BadRequestException());
      }
    }
    return params;
  }

  /**
   * Starts tracking the current page as
   * items are loaded into a list for presentation.
   *
   * A request that carries pagination parameters for a
   * resource that is not paginated is rejected.
   */
  @Override
  public PaginationState startPagination(HttpServletRequest request, PaginationMetadata pagination) {
    PaginationContext ctx = paginationContext(request);
    // Only NOT_PAGINATED rejects a context. NONE, including an offset strategy without a limit,
    // accepts a query string and ignores it.
    if (PaginationStrategy.NOT_PAGINATED == pagination.type() && null != ctx) {
      throw ServletResponseException.undeclared(new BadRequestException(Reason.reason("query.string", NOT_PAGINATED)));
    }
    return new PaginationStateImpl(request, ctx, maximumLimit(), pagination);
  }

  private PaginationContext paginationContext(HttpServletRequest request) {
    PaginationContext ctx = (PaginationContext) request.getAttribute(PAGINATION_CONTEXT_ATTR);
    return ctx;
  }

  /**
   * Last row number (1 based, inclusive) of the range for
   * the given page and page size.
   */
  private long rowCount(long pageOffset, long itemsPerPage) {
    long rowOffset = rowOffset(pageOffset, itemsPerPage);
    long rowCount = (rowOffset + itemsPerPage - 1);
    return rowCount;
  }

  /**
   * First row number (1 based) of the given 0 based page.
   */
  private long rowOffset(long pageOffset, long itemsPerPage) {
    return 1 + pageOffset * itemsPerPage;
  }

  // The request limit wins over the resource limit, and -1 means unset. The result is capped at
  // maximumLimit but not raised, so it can be zero or negative.
  static long limit(PaginationContext ctx, PaginationMetadata pagination, long maximumLimit) {
    long limit = -1;
    if (null != ctx) {
      limit = ctx.limit();
    }
    if (limit == -1) {
      limit = pagination.limit();
    }
    if (limit > maximumLimit) {
      // force it down
      limit = maximumLimit;
    }
    return limit;
  }

  // Item offset takes precedence over page offset. The offset is 0 when the request has no context
  // or neither offset is set.
  static long offset(PaginationContext ctx, PaginationMetadata pagination, long maximumLimit) {
    long offset = 0L;
    if (null != ctx) {
      if (-1 != ctx.itemOffset()) {
        offset = ctx.itemOffset();
      } else if (-1 != ctx.pageOffset()) {
        long limit = limit(ctx, pagination, maximumLimit);
        offset = ctx.pageOffset() * limit;
      }
    }
    return offset;
  }

  /**
   * Replaces the {rn} placeholder with the implicit row number column name.
   */
  private static final String encode(String sqlWithImplicitRowNumber) {
    Template t = new Template(sqlWithImplicitRowNumber);
    return t.encode(new String[] { "rn", IMPLICIT_ROW_NUMBER_COLUMN });
  }

  // Reads misc.pagination.maxRows first, then jdbc.maxRows, then falls back to 10000.
  private static long maximumLimit(Configuration conf) {
    String text = conf.get(MAX_ITEMS_PER_PAGE_PROP);
    if (null == text) {
      text = conf.get("jdbc.maxRows");
    }
    if (null == text) {
      text = MAX_ITEMS_PER_PAGE;
    }
    return PrimitiveTypes.valueOf(text, Long.class);
  }

  // The fixed order by 1 numbers rows in whatever order the inner query returns them.
  private static final String AUTO_PAGINATE_PREFIX = encode("select"
      + " * from (\n" + "select q_.* ," + " row_number() over (order by 1) {rn} from (\n");

  private static final String AUTO_PAGINATE_SUFFIX = encode("\n) q_\n) \nwhere {rn} between" + " :row_offset and :row_count");

  private static final ResourceGeneratorParameter FETCH_OFFSET = ImplicitParameter.FETCH_OFFSET.asParameter();

  private static final ResourceGeneratorParameter FETCH_SIZE = ImplicitParameter.FETCH_SIZE.asParameter();

  private static final String MAX_ITEMS_PER_PAGE = Integer.toString(10000);

  private static final String MAX_ITEMS_PER_PAGE_PROP = "misc.pagination.maxRows";

  private static final Translatable NOT_PAGINATED = new TranslatableMessage(ResourceGeneratorMessages.class, "ResourceNotPaginated","");
  private static final ResourceGeneratorParameter PAGE_OFFSET = ImplicitParameter.PAGE_OFFSET.asParameter();

  private static final ResourceGeneratorParameter PAGE_SIZE = ImplicitParameter.PAGE_SIZE.asParameter();

  private static final String PAGINATION_CONTEXT_ATTR = PaginationContext.class.getName();

  private static final ResourceGeneratorParameter ROW_COUNT = ImplicitParameter.ROW_COUNT.asParameter();

  private static final ResourceGeneratorParameter ROW_OFFSET = ImplicitParameter.ROW_OFFSET.asParameter();

  private final long maximumLimit;

  // Appears as a column of every wrapped query. ignore() uses it to recognise that column.
  public static final String IMPLICIT_ROW_NUMBER_COLUMN = "RN___";

}
